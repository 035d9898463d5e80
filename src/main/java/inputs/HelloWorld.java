/*
 * Fixed greeting, which the service answers as {"data":"Hello World!"}.
 */
package inputs;

public class HelloWorld
{
	public String say() {
		return "Hello World!";
	}
}
