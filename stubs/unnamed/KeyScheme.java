// Stand-in for the encrypted preferences library's master key scheme (see EncryptedPrefs).
package unnamed;

public enum KeyScheme {
    AES256_GCM
}
