// Stand-in for GeckoLib (software.bernie.geckolib.cache.object.GeoBone): holds only what this mod calls.
package software.bernie.geckolib.cache.object;

public class GeoBone {
    private final GeoBone parent;
    private final String name;
    private final java.util.List<GeoBone> children = new java.util.ArrayList<>();
    private final java.util.List<GeoCube> cubes = new java.util.ArrayList<>();
    /**
     * Pivots start at zero and have no setter here; GeckoLib reads them from the model file.
     */
    private float pivotX;
    private float pivotY;
    private float pivotZ;
    private float rotX;
    private float rotY;
    private float rotZ;
    private float posX;
    private float posY;
    private float posZ;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float scaleZ = 1f;
    private boolean hidden;

    public GeoBone(GeoBone parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public GeoBone getParent() {
        return parent;
    }

    public java.util.List<GeoBone> getChildBones() {
        return children;
    }

    public java.util.List<GeoCube> getCubes() {
        return cubes;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Sets only this bone's flag here; GeckoLib's setHidden also hides or shows its child bones.
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public float getRotX() {
        return rotX;
    }

    public float getRotY() {
        return rotY;
    }

    public float getRotZ() {
        return rotZ;
    }

    public void setRotX(float rotX) {
        this.rotX = rotX;
    }

    public void setRotY(float rotY) {
        this.rotY = rotY;
    }

    public void updateRotation(float x, float y, float z) {
        rotX = x;
        rotY = y;
        rotZ = z;
    }

    public float getPosX() {
        return posX;
    }

    public float getPosY() {
        return posY;
    }

    public float getPosZ() {
        return posZ;
    }

    public void setPosY(float posY) {
        this.posY = posY;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public float getScaleZ() {
        return scaleZ;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public void setScaleZ(float scaleZ) {
        this.scaleZ = scaleZ;
    }

    public float getPivotX() {
        return pivotX;
    }

    public float getPivotY() {
        return pivotY;
    }

    public float getPivotZ() {
        return pivotZ;
    }
}
