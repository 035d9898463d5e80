/*
 * Builds the injector behind the servlet listener. It binds one shared PropertiesConfiguration as
 * IConfiguration, the hadooputil resource, and a single GenericExceptionHandler.
 */
package jaxrs;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.google.inject.servlet.GuiceServletContextListener;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.guice.JerseyServletModule;
import com.sun.jersey.guice.spi.container.servlet.GuiceContainer;

import configuration.IConfiguration;
import configuration.PropertiesConfiguration;

import java.util.Collections;

import resources.hadooputil;

public class GuiceConfig extends GuiceServletContextListener {

	@Override
	protected Injector getInjector() {
		return Guice.createInjector(new JerseyServletModule() {
			@Override
			protected void configureServlets() {
				bind(IConfiguration.class).to(PropertiesConfiguration.class).in(Singleton.class);
				bind(hadooputil.class);
				bind(GenericExceptionHandler.class).in(Singleton.class);
				// Every request goes through Jersey, and POJO mapping lets request and response
				// beans convert to and from JSON.
				serve("/*").with(GuiceContainer.class, Collections.singletonMap(JSONConfiguration.FEATURE_POJO_MAPPING, "true"));
			}
		});
	}
}
