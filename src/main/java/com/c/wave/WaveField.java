/*
 * Animates a rippling grid of vertices: each call to step advances one frame while running is set
 * and reports whether it did. Mode 0 runs a damped two-buffer wave over heights and velocities on
 * a (maxX + 1) by (maxY + 1) grid, and moves each vertex away from its rest position by the local
 * height slope. Mode 1 instead rebuilds the rest positions as a left-to-right sweep, paced by the
 * shared frameCount. Both modes end by swapping the two int buffers, so the values just written
 * become the heights read on the next frame.
 */
package com.c.wave;

public final class WaveField {
    /**
     * Static, so it is shared by every WaveField; only mode 1 changes it, by incrementing.
     */
    public static int frameCount = 0;
    /**
     * Vertex arrays hold two floats per vertex, x then y, so they need 2 * (maxX + 1) * (maxY + 1)
     * entries.
     */
    private static void setVertex(float[] vertexArray, int index, float x, float y) {
        vertexArray[index * 2 + 0] = x;
        vertexArray[index * 2 + 1] = y;
    }
    public int maxX;
    public int maxY;
    public int scaleX;
    public int scaleY;
    public int velocities[];
    public float vertices[];
    public int heights[];
    public byte mode;
    public float restPositions[];
    public boolean running;

    public final boolean step() {
        if (running) {
            switch (mode) {
            case 0:
                int vertex = 0;
                running = false;
                for (int row = 0; row < maxY + 1; row++) {
                    int col = 0;
                    for (; col <= maxX; col++) {
                        // running stays true if any cell held a nonzero value before this frame's
                        // update; once the grid is all zero, the next call does nothing and
                        // returns false.
                        if (velocities[col + row * (maxX + 1)] != 0
                            || velocities[col + row * (maxX + 1)] != 0
                            || heights[col + row * (maxX + 1)] != 0
                            || heights[col + row * (maxX + 1)] != 0) {
                            running = true;
                        }
                        // Top and bottom rows are pinned: their value is zeroed and their vertex
                        // snaps back to its rest position.
                        if (row == 0 || row == maxY) {
                            velocities[col + row * (maxX + 1)] = 0;

                            setVertex(vertices, vertex, restPositions[vertex * 2 + 0],
                                restPositions[vertex * 2 + 1]);
                            vertex++;
                            continue;
                        }
                        int neighborSum = heights[(col - 1) + row * (maxX + 1)]
                            + heights[col + 1 + row * (maxX + 1)]
                            + heights[col + (row - 1) * (maxX + 1)]
                            + heights[col + (row + 1) * (maxX + 1)];
                        // The new value is half the four-neighbour sum minus this cell's value
                        // from two frames back, narrowed to short; for example, neighbours summing
                        // to 320 with an old value of 10 give 150, and the damping below removes
                        // 150 >> 5 = 4, leaving 146.
                        velocities[col + row * (maxX + 1)] = (short) ((neighborSum >> 1)
                            - velocities[col + row * (maxX + 1)]);
                        velocities[col + row * (maxX + 1)] -= velocities[col + row * (maxX + 1)] >> 5;
                        // The slope across the cell offsets the vertex, so a flat surface leaves
                        // every vertex at rest.
                        int dx = heights[col - 1 + row * (maxX + 1)] - heights[col + 1
                            + row * (maxX + 1)];
                        int dy = heights[col + (row - 1) * (maxX + 1)] - heights[col
                            + (row + 1) * (maxX + 1)];
                        setVertex(vertices, vertex, dx + restPositions[vertex * 2 + 0],
                            dy + restPositions[vertex * 2 + 1]);
                        vertex++;
                    }
                }
                break;

            case 1:
                frameCount++;
                int vertexIndex = 0;
                for (int row = 0; row <= maxY; row++) {
                    // These divisions are on ints, so coordinates are truncated before the float
                    // conversion, and a maxX or maxY of zero throws ArithmeticException.
                    float y = (scaleY * row) / maxY;
                    for (int col = 0; col <= maxX; col++) {
                        float x = (scaleX * col) / maxX;
                        float stepX = scaleX / maxX;
                        // Columns past frameCount collapse toward x = 0: with scaleX 800 and maxX
                        // 20, stepX is 40 and column 5 gets 200 - 5 * 40 = 0, while reached
                        // columns keep their grid x.
                        if (col > frameCount) {
                            setVertex(restPositions, vertexIndex, x - col * stepX, y);
                        } else {
                            setVertex(restPositions, vertexIndex, x, y);
                        }
                        setVertex(vertices, vertexIndex, x, y);
                        vertexIndex++;
                    }
                }
                // One more column is revealed per call, so starting from frameCount 0 the sweep
                // stops after maxX + 2 calls.
                if (frameCount > maxX + 1) {
                    running = false;
                }
                break;

            default:
                break;
            }
            int swap[] = heights;
            heights = velocities;
            velocities = swap;
            return true;
        } 
        return false;
    }
}
