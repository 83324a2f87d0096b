// Stand-in for the app store's in-app update library's inner parts: the update component, whose provider gives the one UpdateManagerImpl.
package unnamed;

public final class UpdateComponent {
    public final ComponentProvider managerProvider;

    public UpdateComponent(final ContextModule module) {
        managerProvider = new ComponentProvider(new UpdateManagerImpl(module.context));
    }
}
