/*
 * Error reply body; the delete test shows error and other both carrying the exception message.
 */
package output;

public class ErrorFormat
{
	private boolean isError;
	private String error;
	private String other;

	public void setIsError(boolean isError) {
		this.isError = isError;
	}

	public void setError(String error) {
		this.error = error;
	}

	public void setOther(String other) {
		this.other = other;
	}
}
