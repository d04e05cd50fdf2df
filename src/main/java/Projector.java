/**
 * Class to compute a ratio for landscape-like projection
 */
class Projector {
    /**
     * The default projection scale, used when a non-positive scale is given.
     */
    protected static final float DEFAULT_SCALE = 255.0f;
    /**
     * 2/pi turns an angle from the axis into a radius, so 90 degrees maps to the scale.
     */
    protected static final float TWO_OVER_PI = 0.63661975f;
    protected static final float HALF_PI = ((float)Math.PI/2.0f);
    protected static final float EPSILON = 0.00001f;

    /**
     * Scale applied to projected points
     */
    float scale = DEFAULT_SCALE;
    protected Vector3 upVector = new Vector3();
    protected Vector3 normal = new Vector3();
    protected Vector3 viewAxis = new Vector3();
    protected Vector3 sideAxis = new Vector3();
    protected Vector3 crossAxis = new Vector3();
    protected Vector3 frontAxis = new Vector3();

    ViewAngles angles = null;

    /**
       * Return the z value of the normal axis
       * @return the z value of the normal axis
       */
    float getNormalZ() {
        return normal.z;
    }

    /**
       * Default constructor
       */
    Projector() {
        setBaseAngles(new ViewAngles());
        setViewAngles(new ViewAngles());
    }

    /**
     * Set the current view angles and compute the corresponding axes
     * @param eyeAngles the current orientation of the viewer
     */
    void setViewAngles(ViewAngles eyeAngles) {
        angles = eyeAngles;
        float cosy = (float)Math.cos(eyeAngles.yaw);
        float siny = (float)Math.sin(eyeAngles.yaw);
        float cosp = (float)Math.cos(eyeAngles.pitch);
        float sinp = (float)Math.sin(eyeAngles.pitch);
        // The eye direction vectors are built from yaw and pitch, then expressed in the base frame
        // on the lines below.
        viewAxis.set(siny*sinp, cosp, cosy*sinp);
        upVector.set(siny*cosp, -sinp, cosy*cosp);
        // Base axes must be set before view angles, because they are read here.
        viewAxis.set(crossAxis.dot(viewAxis), frontAxis.dot(viewAxis), sideAxis.dot(viewAxis));
        upVector.set(crossAxis.dot(upVector), frontAxis.dot(upVector), sideAxis.dot(upVector));
        // A fresh vector is allocated on each call.
        normal = viewAxis.cross(upVector);
    }

    /**
       * Return the Z value of the view axis, to determine the hemisphere currently facing
       * @return the Z value of the view axis
       */
    float getViewAxisZ() {
        return viewAxis.z;
    }

    /**
       * Sets the axes of the base angle (from mounting axis to device axis)
       * @param base base orientation of the viewer
       */
    void setBaseAngles(ViewAngles base) {
        float cosy = (float)Math.cos(base.yaw);
        float siny = (float)Math.sin(base.yaw);
        float cosp = (float)Math.cos(base.pitch);
        float sinp = (float)Math.sin(base.pitch);
        frontAxis.set(siny*sinp, cosp, cosy*sinp);
        sideAxis.set(siny*cosp, -sinp, cosy*cosp);
        crossAxis = frontAxis.cross(sideAxis);
    }

    /**
       * Returns the Z value of the up axis
       * @return the Z value of the up axis
       */
    float getUpZ() {
        return upVector.z;
    }

    /**
     * Project a two-dimensional point using computed rotation matrix from ViewAngles
     * @param originPoint Point to project from
     * @param targetPoint Projected point
     * @return the z component of the rotated point
     */
    float project(FloatPoint originPoint, FloatPoint targetPoint) {
        // Rotates the point (fx, fy, zoom * scale) into the view frame.
        float x = (originPoint.fx * normal.x +
                     originPoint.fy * viewAxis.x +
                     angles.zoom * scale * upVector.x);
        float y = (originPoint.fx * normal.y +
                     originPoint.fy * viewAxis.y +
                     angles.zoom * scale * upVector.y);
        float z = (originPoint.fx * normal.z +
                     originPoint.fy * viewAxis.z +
                     angles.zoom * scale * upVector.z);

        float d = (float)Math.sqrt(x * x + y * y);
        // Points on the axis would divide by near zero, so they map to the origin.
        if (d < EPSILON) {
            targetPoint.fx = targetPoint.fy = 0.0f;
            return z;
        }

        // Using abs(z) makes points behind the viewer mirror those in front.
        float c = (float)Math.atan2(d, Math.abs(z));
        // Equidistant mapping: the radius is proportional to the angle from the axis.
        float r = TWO_OVER_PI * c * scale / d;
        targetPoint.fx = x * r;
        targetPoint.fy = y * r;

        return z;
    }

    /**
       * Set the projection scale; non-positive values restore the default
       * @param scaleIn the new scale
       */
    void setScale(float scaleIn) {
        scale = ( scaleIn > 0.0f ? scaleIn : DEFAULT_SCALE);
    }
}
