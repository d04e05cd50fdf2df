/**
 * Class implements a basic three-component vector object, used for the view axes
 */
class Vector3 {
    /**
     * x component
     */
    float x;
    /**
     * y component
     */
    float y;
    /**
     * z component
     */
    float z;

    /**
       * Extract the scalar value (Sigma of the xi * yi terms)
       * @param x Vector to dot
       * @return the dot product
       */
    float dot(Vector3 x) {
        // The parameter named x shadows the field, so this.x is needed for this vector's own
        // component.
        return this.x * x.x + y * x.y + z * x.z;
    }

    /**
       * Set the vector members
       * @param xin x value
       * @param yin y value
       * @param zin z value
       */
    void set(float xin, float yin, float zin) {
        x = xin;
        y = yin;
        z = zin;
    }

    /**
       * Constructor to instantiate member variables
       */
    Vector3() { }

    /**
       * Constructor to instantiate member variables
       * @param x x component of the vector
       * @param y y component of the vector
       * @param z z component of the vector
       */
    Vector3(float x, float y, float z) {
        set(x,y,z);
    }

    /**
       * Compute the cross-product
       * @param x second component to cross with
       * @return cross product
       */
    Vector3 cross(Vector3 x) {
        // Returns a new vector and leaves both operands unchanged.
        return new Vector3(y * x.z - z * x.y,
                                   z * x.x - this.x * x.z,
                                   this.x * x.y - y * x.x);
    }
}
