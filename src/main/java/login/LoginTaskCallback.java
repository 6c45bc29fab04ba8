package login;

/**
 * Receives the outcome of a LoginTask on the main thread.
 */
public interface LoginTaskCallback {
    void onLoginResult(LoginTask.Result result);
}
