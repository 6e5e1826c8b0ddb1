/*
 * Declares access to profile ids, the selected id, and listener registration.
 */
package app.contract;

import data.ItemSource;

public interface ProfileIdProvider {
    ItemSource<String> getProfileIds();

    String getSelectedProfileId();

    void registerListener(Listener listener);

    public interface Listener {
    }
}
