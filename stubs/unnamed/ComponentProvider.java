// Stand-in for the app store's in-app update library's inner parts: gives the component's one instance.
package unnamed;

public final class ComponentProvider {
    private final Object instance;

    ComponentProvider(final Object instance) {
        this.instance = instance;
    }

    public Object get() {
        return instance;
    }
}
