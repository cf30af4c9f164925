/**
 * 4d vector.
 */
public final class Vector4
{
  public int x;
  public int y;
  public int z;
  public int w;

  /**
   * Transforms and stores a 3d point in this vector.
   * 
   * @param p The 3d point to transform into this vector
   * @param transform The transformation used to transform the point
   */
  public final void transform(Vector3 p, Matrix transform)
  {
    // Each row of transform is dotted with p via fixedMul, and the fourth column is added
    // unscaled, as if p had w = 1. That column must be in the same units as the products.
    x =
      BaseGameCanvas.fixedMul(p.x, transform.matrix[0][0])
        + BaseGameCanvas.fixedMul(p.y, transform.matrix[0][1])
        + BaseGameCanvas.fixedMul(p.z, transform.matrix[0][2])
        + transform.matrix[0][3];

    y =
      BaseGameCanvas.fixedMul(p.x, transform.matrix[1][0])
        + BaseGameCanvas.fixedMul(p.y, transform.matrix[1][1])
        + BaseGameCanvas.fixedMul(p.z, transform.matrix[1][2])
        + transform.matrix[1][3];

    z =
      BaseGameCanvas.fixedMul(p.x, transform.matrix[2][0])
        + BaseGameCanvas.fixedMul(p.y, transform.matrix[2][1])
        + BaseGameCanvas.fixedMul(p.z, transform.matrix[2][2])
        + transform.matrix[2][3];

    w =
      BaseGameCanvas.fixedMul(p.x, transform.matrix[3][0])
        + BaseGameCanvas.fixedMul(p.y, transform.matrix[3][1])
        + BaseGameCanvas.fixedMul(p.z, transform.matrix[3][2])
        + transform.matrix[3][3];
  }
}
