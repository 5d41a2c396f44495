/*
 * Mutable plane point with Euclidean distance and exact value equality. Because hashCode derives
 * from both coordinates, changing x or y loses a vertex stored in a hash set.
 */
package geometry;

/**
 * Punto plano (x, y).
 */
public class Vertex {
    public double x;
    public double y;

    public Vertex(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double distanceTo(Vertex other) {
        return Math.hypot(x - other.x, y - other.y);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Vertex)) {
            return false;
        }
        Vertex v = (Vertex) o;
        // The comparison uses no tolerance, so 1.0 and 1.0000001 are different vertices.
        return x == v.x && y == v.y;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) * 31 + Double.hashCode(y);
    }
}
