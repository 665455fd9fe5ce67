/*
 * A key object whose create builds the component; Builder calls it once per key for each
 * Components.
 */
package sh.lilith.component.base;

/**
 * Key of a component kind: {@link Components#getComponent} returns the component built for it.
 */
public abstract class ComponentApi<C extends Component<L>, L> {
    protected abstract C create();
}
