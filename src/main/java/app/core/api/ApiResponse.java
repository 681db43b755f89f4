package app.core.api;

/**
 * A server call's answer.
 */
public class ApiResponse {

	/** Whether the call succeeded, its data, and the server's message. */
	public static class Result<T> {
		public boolean success;
		public T data;
		public String message;
	}
}
