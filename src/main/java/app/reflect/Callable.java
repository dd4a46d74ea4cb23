/*
 * Describes something that can be invoked with positional arguments or a map, and exposes its
 * parameters, return type, type parameters, visibility and modifiers.
 */
package app.reflect;

import java.util.List;
import java.util.Map;

public interface Callable extends AnnotatedElement {
    Object call(Object... args);

    Object callBy(Map map);

    public abstract List getParameters();

    public abstract Type getReturnType();

    public abstract List getTypeParameters();

    public abstract Visibility getVisibility();

    public abstract boolean isAbstract();

    public boolean isFinal();

    public abstract boolean isOpen();
}
