/*
 * Parses path data strings into command nodes, then replays those nodes onto an
 * android.graphics.Path. createNodesFromPathData cuts the string at each command letter that
 * nextStart finds, and getFloats reads the numbers of each piece. nodesToPath then hands every
 * node, in order, to addCommand. All of those calls share one four-float array that holds the
 * current point and the start of the current subpath. For arcs, addCommand passes the current
 * point to drawArc, which approximates the arc with cubic curves. Malformed numbers and unknown
 * command letters throw IllegalArgumentException, so no Path is returned for them.
 */
package com.alvavia.purifylcd.views.vector;

import android.graphics.Path;

import java.util.ArrayList;

/**
 * Turns SVG path data (the android:pathData of a vector) into an android.graphics.Path. Supports
 * the absolute commands that the project's vectors use, M L H V A Z, with implicit repeats.
 */
public class PathParser {

    /**
     * Returns null when the data is null.
     */
    public static Path createPathFromPathData(String pathData) {
        // Parse errors throw here, before any Path is created, so a null result only ever means
        // null input.
        PathDataNode[] nodes = createNodesFromPathData(pathData);
        if (nodes == null) {
            return null;
        }
        Path path = new Path();
        PathDataNode.nodesToPath(nodes, path);
        return path;
    }

    public static PathDataNode[] createNodesFromPathData(String pathData) {
        if (pathData == null) {
            return null;
        }
        ArrayList<PathDataNode> list = new ArrayList<>();
        // start is the index of the current command letter and end scans from the character after
        // it, so a letter at index 0 is never taken as its own boundary.
        int start = 0;
        int end = 1;
        while (end < pathData.length()) {
            // When no later letter exists this returns the length, so the final piece runs to the
            // end of the string.
            end = nextStart(pathData, end);
            String s = pathData.substring(start, end).trim();
            if (s.length() > 0) {
                list.add(new PathDataNode(s.charAt(0), getFloats(s)));
            }
            start = end;
            end++;
        }
        // Catches a one-character final command that the loop never reached: for "M1 2Z" the loop
        // adds M [1, 2], ends with start 4 and end 5, and this adds Z with no numbers.
        if (end - start == 1 && start < pathData.length()) {
            list.add(new PathDataNode(pathData.charAt(start), new float[0]));
        }
        return list.toArray(new PathDataNode[list.size()]);
    }

    /**
     * Index of the next command letter; 'e'/'E' belong to numbers.
     */
    private static int nextStart(String s, int end) {
        while (end < s.length()) {
            char c = s.charAt(end);
            // Each product is zero or negative only when c lies inside that range, so this is an
            // inclusive test for 'A'..'Z' or 'a'..'z'.
            if (((c - 'A') * (c - 'Z') <= 0 || (c - 'a') * (c - 'z') <= 0) && c != 'e' && c != 'E') {
                return end;
            }
            end++;
        }
        return end;
    }

    /**
     * The numbers after the command letter. Separators are spaces, commas, a sign that does not
     * follow an exponent, or a second decimal point ("1.5.5" is 1.5 and .5).
     */
    private static float[] getFloats(String s) {
        // Only an uppercase Z is exempt, and anything after it in the piece is ignored.
        if (s.charAt(0) == 'Z') {
            return new float[0];
        }
        ArrayList<Float> values = new ArrayList<>();
        // Index 0 is the command letter, so reading begins after it.
        int i = 1;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (c == ' ' || c == ',' || c == '\t' || c == '\n' || c == '\r') {
                i++;
                continue;
            }
            int startNumber = i;
            boolean seenDot = false;
            boolean seenExp = false;
            // The sign is taken only at the start of a number, so in "1-2" the '-' ends 1 and
            // begins -2.
            if (c == '-' || c == '+') {
                i++;
            }
            while (i < n) {
                c = s.charAt(i);
                if (c >= '0' && c <= '9') {
                    i++;
                } else if (c == '.' && !seenDot && !seenExp) {
                    seenDot = true;
                    i++;
                } else if ((c == 'e' || c == 'E') && !seenExp) {
                    seenExp = true;
                    i++;
                    // Only a sign directly after e or E belongs to the exponent: "1e-3" is one
                    // value.
                    if (i < n && (s.charAt(i) == '-' || s.charAt(i) == '+')) {
                        i++;
                    }
                } else {
                    break;
                }
            }
            // Nothing was consumed, for example at the 'x' of "M1x". Without this throw, i would
            // not advance and the outer loop would never end.
            if (i == startNumber) {
                throw new IllegalArgumentException("error in parsing \"" + s + "\"");
            }
            // A lone sign or dot still reaches parseFloat, whose NumberFormatException is an
            // IllegalArgumentException too.
            values.add(Float.parseFloat(s.substring(startNumber, i)));
        }
        float[] result = new float[values.size()];
        for (int j = 0; j < result.length; j++) {
            result[j] = values.get(j);
        }
        return result;
    }

    /**
     * One command letter and its numbers.
     */
    public static class PathDataNode {
        public char type;
        /**
         * addCommand uses only whole groups of these values, in pairs for M and L, singly for H
         * and V, and in sevens for A.
         */
        public float[] params;

        public PathDataNode(char type, float[] params) {
            this.type = type;
            this.params = params;
        }

        public static void nodesToPath(PathDataNode[] nodes, Path path) {
            // current point, start of the current subpath
            float[] current = new float[4];
            // current carries over from node to node and starts at zeros, so an H, V or A before
            // any M starts from (0, 0).
            for (PathDataNode node : nodes) {
                addCommand(path, current, node.type, node.params);
            }
        }

        private static void addCommand(Path path, float[] current, char cmd, float[] val) {
            int incr;
            switch (cmd) {
                case 'Z':
                    path.close();
                    // Z returns the current point to the subpath start, and the moveTo makes the
                    // Path's own current point match it.
                    current[0] = current[2];
                    current[1] = current[3];
                    path.moveTo(current[0], current[1]);
                    return;
                case 'M': case 'L':
                    incr = 2;
                    break;
                case 'H': case 'V':
                    incr = 1;
                    break;
                case 'A':
                    incr = 7;
                    break;
                default:
                    throw new IllegalArgumentException("unknown path command " + cmd);
            }

            // A group with fewer than incr values left over is dropped. For example, L 1 2 3 draws
            // one line, and an M with no values does nothing.
            for (int k = 0; k + incr <= val.length; k += incr) {
                switch (cmd) {
                    case 'M':
                        if (k > 0) {
                            // Pairs after the first are implicit line-tos.
                            path.lineTo(val[k], val[k + 1]);
                        } else {
                            path.moveTo(val[k], val[k + 1]);
                            current[2] = val[k];
                            current[3] = val[k + 1];
                        }
                        current[0] = val[k];
                        current[1] = val[k + 1];
                        break;
                    case 'L':
                        path.lineTo(val[k], val[k + 1]);
                        current[0] = val[k];
                        current[1] = val[k + 1];
                        break;
                    case 'H':
                        path.lineTo(val[k], current[1]);
                        current[0] = val[k];
                        break;
                    case 'V':
                        path.lineTo(current[0], val[k]);
                        current[1] = val[k];
                        break;
                    case 'A':
                        // The A values come as rx, ry, rotation, large-arc flag, sweep flag, x, y,
                        // and any non-zero flag counts as true.
                        drawArc(path, current[0], current[1], val[k + 5], val[k + 6], val[k], val[k + 1], val[k + 2],
                                val[k + 3] != 0, val[k + 4] != 0);
                        current[0] = val[k + 5];
                        current[1] = val[k + 6];
                        break;
                }
            }
        }

        /**
         * SVG elliptical arc from (x0,y0) to (x1,y1), converted to the centre form and drawn as
         * cubic segments of at most 90 degrees each.
         */
        private static void drawArc(Path p, float x0, float y0, float x1, float y1, float rx, float ry,
                                    float xAxisRotation, boolean largeArc, boolean sweep) {
            // Equal end points draw nothing and leave the current point where it is.
            if (x0 == x1 && y0 == y1) {
                return;
            }
            // A zero radius turns the arc into a straight line to the end point.
            if (rx == 0 || ry == 0) {
                p.lineTo(x1, y1);
                return;
            }
            double a = Math.abs(rx);
            double b = Math.abs(ry);
            double phi = Math.toRadians(xAxisRotation);
            double cosPhi = Math.cos(phi);
            double sinPhi = Math.sin(phi);

            double dx2 = (x0 - x1) / 2.0;
            double dy2 = (y0 - y1) / 2.0;
            // The half-difference of the end points is rotated by minus the rotation angle, which
            // puts the start point in the ellipse's own axes, relative to the chord midpoint.
            double x1p = cosPhi * dx2 + sinPhi * dy2;
            double y1p = -sinPhi * dx2 + cosPhi * dy2;

            // Radii too small for the end points are scaled up just enough.
            double lambda = (x1p * x1p) / (a * a) + (y1p * y1p) / (b * b);
            // For example, rx = ry = 1 from (0, 0) to (4, 0) gives x1p = -2 and lambda = 4, so
            // both radii double to 2.
            if (lambda > 1) {
                a *= Math.sqrt(lambda);
                b *= Math.sqrt(lambda);
            }

            double num = a * a * b * b - a * a * y1p * y1p - b * b * x1p * x1p;
            double den = a * a * y1p * y1p + b * b * x1p * x1p;
            // den is non-zero because the end points differ, and a and b are positive. max(0, …)
            // absorbs a slightly negative num from rounding after the radii were scaled.
            double coef = Math.sqrt(Math.max(0, num / den));
            // Two centres fit the two end points, and the flags choose between them by the sign of
            // coef.
            if (largeArc == sweep) {
                coef = -coef;
            }
            double cxp = coef * a * y1p / b;
            double cyp = -coef * b * x1p / a;
            // The centre is rotated back and moved from the chord midpoint to drawing coordinates.
            double cx = cosPhi * cxp - sinPhi * cyp + (x0 + x1) / 2.0;
            double cy = sinPhi * cxp + cosPhi * cyp + (y0 + y1) / 2.0;

            // In the ellipse frame the end point is (-x1p, -y1p), the mirror of the start.
            double theta1 = Math.atan2((y1p - cyp) / b, (x1p - cxp) / a);
            double theta2 = Math.atan2((-y1p - cyp) / b, (-x1p - cxp) / a);
            double dTheta = theta2 - theta1;
            // A sweep arc runs with increasing angle and the other kind with decreasing angle, so
            // dTheta is brought to the matching sign.
            if (sweep && dTheta < 0) {
                dTheta += 2 * Math.PI;
            } else if (!sweep && dTheta > 0) {
                dTheta -= 2 * Math.PI;
            }

            // The 1e-7 stops a rounding error from adding a segment. For example, a half turn
            // gives ceil(2 - 1e-7) = 2 segments of π/2, and t = 4/3·tan(π/8) ≈ 0.552.
            int segments = (int) Math.ceil(Math.abs(dTheta) / (Math.PI / 2) - 1e-7);
            if (segments < 1) {
                segments = 1;
            }
            double delta = dTheta / segments;
            double t = 4.0 / 3.0 * Math.tan(delta / 4);

            double angle = theta1;
            // The first segment starts from the exact current point, not from a point recomputed
            // on the ellipse.
            double startX = x0;
            double startY = y0;
            for (int i = 0; i < segments; i++) {
                double cos1 = Math.cos(angle);
                double sin1 = Math.sin(angle);
                double next = angle + delta;
                double cos2 = Math.cos(next);
                double sin2 = Math.sin(next);

                // Derivatives of the ellipse point at both ends.
                double d1x = -a * cosPhi * sin1 - b * sinPhi * cos1;
                double d1y = -a * sinPhi * sin1 + b * cosPhi * cos1;
                double d2x = -a * cosPhi * sin2 - b * sinPhi * cos2;
                double d2y = -a * sinPhi * sin2 + b * cosPhi * cos2;

                double endX = cx + a * cosPhi * cos2 - b * sinPhi * sin2;
                double endY = cy + a * sinPhi * cos2 + b * cosPhi * sin2;
                if (i == segments - 1) {
                    // The last segment ends exactly on (x1, y1), so no rounding drift is carried
                    // into the next command.
                    endX = x1;
                    endY = y1;
                }
                // Each control point lies t times the tangent away from its end point. t has the
                // sign of delta, so both control points follow the direction of travel.
                p.cubicTo((float) (startX + t * d1x), (float) (startY + t * d1y),
                        (float) (endX - t * d2x), (float) (endY - t * d2y),
                        (float) endX, (float) endY);
                angle = next;
                startX = endX;
                startY = endY;
            }
        }
    }
}
