// Stand-in for the encrypted preferences library's preference key scheme (see EncryptedPrefs).
package unnamed;

public enum KeyEncryptionScheme {
    AES256_SIV
}
