package data;

import receiver.MessageReceiver;

import storage.SessionStore;

/**
 * Holds the app's message receiver and its stored session values.
 */
public class AppRepository {

    /**
     * Both collaborators come from the caller; the repository creates neither and never replaces
     * them after construction.
     */
    private final MessageReceiver messageReceiver;
    private final SessionStore sessionStore;

    public AppRepository(MessageReceiver messageReceiver, SessionStore sessionStore) {
        this.messageReceiver = messageReceiver;
        this.sessionStore = sessionStore;
    }
}
