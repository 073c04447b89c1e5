package app.callbacks;

/**
 * Implementations of this interface can be used to propagate results
 */
public interface ArgsCallback {
	/**
	 * Implementations decide how many arguments they accept; callers may pass none.
	 */
	void accept(String ... callbackArgs);
}
