/*
 * Turns any throwable that reaches JAX-RS from a resource into a JSON error response. As a
 * registered provider, it fills an error object with the error flag and the exception's message,
 * logs that message, and serializes the object with Gson as the response body.
 */
package jaxrs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.log4j.Logger;

import output.ErrorFormat;

@Provider
public class GenericExceptionHandler implements ExceptionMapper<Throwable> {
	private static Logger logger = Logger
			.getLogger(GenericExceptionHandler.class);

	

	public GenericExceptionHandler() {
		System.out.println("Mapper created");
	}

	

	@Override
	public Response toResponse(Throwable exception) {

		
		

		Gson gson = new GsonBuilder().create();

		
		// A null exception message leaves both text fields null, and Gson's default setting drops
		// null fields from the JSON.
		ErrorFormat error = new ErrorFormat();
		error.setIsError(true);
		error.setError(exception.getMessage());
		error.setOther(exception.getLocalizedMessage());
		logger.info(exception.getMessage());
		// Jersey's own exceptions (unknown route, wrong method or media type) keep their status
		int status = exception instanceof WebApplicationException ? ((WebApplicationException) exception)
				.getResponse().getStatus() : Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();
		// Every other throwable, including runtime failures from the HDFS utility, is answered
		// with status 500.
		ResponseBuilder builder = Response
				.status(status)
				.entity(gson.toJson(error)).type(MediaType.APPLICATION_JSON);

		return builder.build();

	}

}
