// Stand-in for the encrypted preferences library's preference value scheme (see EncryptedPrefs).
package unnamed;

public enum ValueEncryptionScheme {
    AES256_GCM
}
