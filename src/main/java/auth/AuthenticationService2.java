package auth;

/**
 * A session with the demo bank's server for one account.
 */
public interface AuthenticationService2 {
}
