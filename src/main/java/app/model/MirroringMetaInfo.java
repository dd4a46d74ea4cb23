package app.model;

/**
 * The presentation class that mirroring shows on the virtual display, and whether it is emulated.
 */
public class MirroringMetaInfo {
    private final Class presentationClass;
    private final boolean emulate;

    public MirroringMetaInfo(Class presentationClass, boolean emulate) {
        this.presentationClass = presentationClass;
        this.emulate = emulate;
    }

    public Class getPresentationClass() {
        return presentationClass;
    }

    public boolean isEmulate() {
        return emulate;
    }
}
