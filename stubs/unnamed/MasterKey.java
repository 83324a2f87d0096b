// Stand-in for the encrypted preferences library's master key (see EncryptedPrefs).
package unnamed;

public final class MasterKey {
    MasterKey() {
    }
}
