/*
 * Manages the app's single account of its own type: finds it, creates or removes it, marks it
 * syncable with automatic sync for the contacts authority and requests syncs. Every public call
 * looks the account up anew by type, so nothing is cached and an account removed outside the app
 * is noticed at once. Without an account each call does nothing or answers false or 0.
 */
package ch.ixmera.fwv_app.kontakte

import android.accounts.Account
import android.accounts.AccountManager
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.ContactsContract.RawContacts
import ch.ixmera.fwv_app.R

/**
 * Das eine Adressbuch-Konto der App (Typ wie in res/xml/authenticator.xml), dessen Kontakte
 * der [KontakteSyncAdapter] abgleicht.
 */
object KontakteKonto {
    const val TYP = "ch.ixmera.fwv_app.konto"

    /**
     * The first account of the type is used; aktivieren adds at most one, named after the app.
     */
    private fun vorhanden(context: Context): Account? =
        AccountManager.get(context).getAccountsByType(TYP).firstOrNull()

    /**
     * Syncable 1 lets the sync adapter run for the contacts provider, and automatic sync lets the
     * system start it itself. sicherstellen and aktivieren reapply both every time.
     */
    private fun abgleichbar(konto: Account) {
        ContentResolver.setIsSyncable(konto, ContactsContract.AUTHORITY, 1)
        ContentResolver.setSyncAutomatically(konto, ContactsContract.AUTHORITY, true)
    }

    /** true, wenn das Konto besteht; es bleibt dann automatisch abgleichbar. */
    fun sicherstellen(context: Context): Boolean {
        val konto = vorhanden(context) ?: return false
        abgleichbar(konto)
        return true
    }

    /** Legt das Konto an, falls es fehlt, und macht es automatisch abgleichbar. */
    fun aktivieren(context: Context) {
        val konto = vorhanden(context)
            ?: Account(context.getString(R.string.app_name), TYP).also {
                // Password and user data stay null; the authenticator has none to give.
                AccountManager.get(context).addAccountExplicitly(it, null, null)
            }
        abgleichbar(konto)
    }

    /** Entfernt das Konto; seine Kontakte gehen mit ihm. */
    fun deaktivieren(context: Context) {
        vorhanden(context)?.let { AccountManager.get(context).removeAccountExplicitly(it) }
    }

    /** Fordert einen sofortigen Abgleich an; ohne Konto nichts. */
    fun jetztAbgleichen(context: Context) {
        val konto = vorhanden(context) ?: return
        val extras = Bundle().apply {
            putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true)
            putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true)
        }
        ContentResolver.requestSync(konto, ContactsContract.AUTHORITY, extras)
    }

    /**
     * Entfernt die vom Nutzer geloeschten Kontakte endgueltig, damit der naechste Abgleich sie neu
     * anlegt, und fordert ihn an. Liefert deren Anzahl.
     */
    fun wiederherstellen(context: Context): Int {
        val konto = vorhanden(context) ?: return 0
        // Only this account's rows flagged DELETED are matched. Because this is a sync-adapter
        // call, the provider removes them for good rather than just flagging them.
        val anzahl = context.contentResolver.delete(
            alsSyncAdapter(RawContacts.CONTENT_URI),
            "${RawContacts.ACCOUNT_TYPE}=? AND ${RawContacts.ACCOUNT_NAME}=? AND ${RawContacts.DELETED}=?",
            arrayOf(konto.type, konto.name, "1"),
        )
        // The sync is requested even when zero rows were removed.
        jetztAbgleichen(context)
        return anzahl
    }

    /** Die URI als Aufruf des Sync-Adapters. */
    fun alsSyncAdapter(uri: Uri): Uri =
        uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build()
}
