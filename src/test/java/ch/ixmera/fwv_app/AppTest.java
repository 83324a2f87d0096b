/*
 * Base class for the Robolectric tests. Before each test it clears state the app keeps statically,
 * creates a contacts provider under the contacts authority and starts a club server on a fresh
 * temporary members file; after each test it stops both. Subclasses start the activity with
 * starten and grant contacts access with kontakteErlauben.
 */
package ch.ixmera.fwv_app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.ContactsContract;

import ch.ixmera.fwv_app.kontakte.KontakteSyncService;
import ch.ixmera.fwv_app.kontakte.TokenAblage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.util.ReflectionHelpers;

import unnamed.ClubServer;
import unnamed.ContactsProvider;
import unnamed.UpdateComponentHolder;

/** Each test as a new process of the app, with the contacts provider and the club server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected Path mitglieder;
    protected ClubServer server;
    private ContentProviderController<ContactsProvider> kontakte;

    @Before
    public void neuerProzess() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // What the app keeps for the life of its process.
        ReflectionHelpers.setStaticField(TokenAblage.class, "prefs", null);
        ReflectionHelpers.setStaticField(KontakteSyncService.class, "adapter", null);
        // Cleared so a holder filled during an earlier test is not seen by the next one.
        UpdateComponentHolder.instance = null;
        kontakte = ContentProviderController.of(new ContactsProvider()).create(ContactsContract.AUTHORITY);
        // Tests write member JSON here; the syncs then receive exactly these members.
        mitglieder = Files.createTempFile("mitglieder", ".json");
        server = new ClubServer(0, mitglieder);
        // The app reads its server address from this property; KontakteTest appends a wrong path
        // to it to make requests fail.
        System.setProperty("verein.server", server.address());
    }

    @After
    public void beenden() {
        server.stop();
        kontakte.shutdown();
    }

    protected MainActivity starten() {
        return Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
    }

    protected void kontakteErlauben() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }
}
