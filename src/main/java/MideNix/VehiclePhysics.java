/*
 * Builds a look-at view matrix from a host bike's world matrix each frame and writes it into the
 * inherited values array. Call initVectors before attach and update, because update reads every
 * vector and the attached transform. releaseVectors drops all of these, so both calls must be
 * repeated before the next update. Each update places an eye and a target in the bike's local axes
 * and tilts the up vector by lean times speed. A reversed mode looks along the bike's x axis
 * instead.
 */
package MideNix;

import Coral.Game.ValueComponent;

public class VehiclePhysics extends ValueComponent {

    private Bike host;
    private Coral.Math.Float.Matrix transform;
    private Coral.Math.Float.Vector3 target;
    private Coral.Math.Float.Vector3 gravityOffset;
    private Coral.Math.Float.Vector3 eye;
    private Coral.Math.Float.Vector3 velocity;
    private Coral.Math.Float.Vector3 normal;
    private Coral.Math.Float.Vector3 scratch;
    private float speed;
    private float acceleration;
    private boolean aligned = true;
    private boolean reversed = false;
    /**
     * Static, so turning it on shakes the view of every instance.
     */
    public static boolean jitter = false;

    public void initVectors() {
        this.target = new Coral.Math.Float.Vector3();

        // The default target offset is 10 along the bike's y axis and 20 along its z axis;
        // setOffset replaces it.
        this.gravityOffset = new Coral.Math.Float.Vector3(0.0f, 10.0f, 20.0f);

        this.eye = new Coral.Math.Float.Vector3();
        this.velocity = new Coral.Math.Float.Vector3();
        this.scratch = new Coral.Math.Float.Vector3();

        this.normal = new Coral.Math.Float.Vector3(0.0f, 1.0f, 0.0f);
    }

    public void releaseVectors() {
        // release references to outside data
        this.transform = null;

        this.target = null;
        this.gravityOffset = null;
        this.scratch = null;
        this.eye = null;
        this.velocity = null;
        this.normal = null;
        this.host = null;
    }

    public void attach(Bike bike) {
        this.host = bike;

        this.transform = bike.getWorldMatrix();
    }

    public void setOffset(float x, float y, float z) {
        this.gravityOffset.set(x, y, z);
    }

    public void setVelocity(float x, float y, float z) {
        this.velocity.set(x, y, z);
    }

    public void update() {

        // In the reversed view the eye sits 2 units along the bike's horizontal x axis and 1 unit
        // up, and the target lies 10 more units along that axis. Speed is not updated in this
        // mode.
        if (this.reversed == true) {

            this.eye.set(this.transform.posX, this.transform.posY, this.transform.posZ);

            this.eye.add((this.transform.xAxisX * 2.0f), 1.0f, (this.transform.xAxisZ * 2f));
            this.target.copy(this.eye);
            this.target.add((this.transform.xAxisX * 10), 0, (this.transform.xAxisZ * 10));

        } else {

            // With steady input the speed settles at the acceleration. For lean 0.5 and normalized
            // speed 1, acceleration is -8 and speed goes 0, -4, -6, -7, then on toward -8.
            this.acceleration
                    = this.host.lean
                    * this.host.getNormalizedSpeed()
                    * -16.0f;

            this.speed += this.acceleration;

            // damp the accumulated value
            this.speed *= 0.5f;

            float moveY = (this.velocity.y + this.speed);
            // Because of the absolute value, the eye shifts the same way along the x axis
            // whichever way the bike leans, while the y shift keeps the sign.
            float moveX = (this.velocity.x + Math.abs(this.speed));

            // start from the transform's position
            this.target.set(this.transform.posX, this.transform.posY, this.transform.posZ);

            // add each axis scaled by the offset
            this.scratch.set(this.transform.xAxisX, this.transform.xAxisY, this.transform.xAxisZ);
            this.scratch.scale(this.gravityOffset.x);
            this.target.add(this.scratch);

            this.scratch.set(this.transform.yAxisX, this.transform.yAxisY, this.transform.yAxisZ);
            this.scratch.scale(this.gravityOffset.y);
            this.target.add(this.scratch);

            this.scratch.set(this.transform.zAxisX, this.transform.zAxisY, this.transform.zAxisZ);
            this.scratch.scale(this.gravityOffset.z);
            this.target.add(this.scratch);

            // start from the transform's position
            this.eye.set(this.transform.posX, this.transform.posY, this.transform.posZ);

            // add each axis scaled by the velocity and speed
            this.scratch.set(this.transform.xAxisX, this.transform.xAxisY, this.transform.xAxisZ);
            this.scratch.scale(moveX);
            this.eye.add(this.scratch);

            this.scratch.set(this.transform.yAxisX, this.transform.yAxisY, this.transform.yAxisZ);
            this.scratch.scale(moveY);
            this.eye.add(this.scratch);

            this.scratch.set(this.transform.zAxisX, this.transform.zAxisY, this.transform.zAxisZ);
            this.scratch.scale(this.velocity.z);
            this.eye.add(this.scratch);

        }

        if (this.aligned) {
            // Components within 1e-6 of zero are set to exactly zero, so once cornering stops the
            // tilt reaches zero instead of shrinking forever.
            if (this.normal.z > -1e-6f
                    && this.normal.z < 1e-6f) {
                this.normal.z = 0.0f;
            }

            if (this.normal.x > -1e-6f
                    && this.normal.x < 1e-6f) {
                this.normal.x = 0.0f;
            }

            // Each frame keeps 80 percent of the tilt and adds the new cornering term, so a
            // constant term c settles at 5c. With cornering 0.5 and xAxisX 1, normal.x tends to
            // 2.5.
            this.normal.z *= 0.8f;
            this.normal.x *= 0.8f;

            float cornering
                    = this.host.getNormalizedSpeed() * 1.0f * this.host.lean;

            if (cornering > -1e-6f && cornering < 1e-6f) {
                cornering = 0;
            }

            if (this.reversed == true) {
                cornering = -cornering;
            }

            this.normal.z += -(this.transform.xAxisZ) * (cornering);
            this.normal.x += (this.transform.xAxisX) * (cornering);
        }

        if (jitter) {
            this.eye.add(Coral.CoralCanvas.random.nextFloat() / 10.0f,
                    Coral.CoralCanvas.random.nextFloat() / 4.0f,
                    Coral.CoralCanvas.random.nextFloat() / 10.0f);
        }

        Coral.Math.Float.Matrix.lookAt(this.values,
                this.eye,
                this.target,
                this.normal);
    }

    public void reset() {
        // reset normal
        this.normal.set(0.0f, 1.0f, 0.0f);

        // reset speed
        this.speed = 0f;
    }

    /**
     * Also sets the renderer's shared view offset: -0.05 for the reversed view and -0.1 otherwise.
     */
    public void toggleReversed() {
        this.reversed = !this.reversed;

        if (this.reversed == true) {
            Coral.Graphics3D.Renderer.setViewOffset(-0.05f);

        } else {
            Coral.Graphics3D.Renderer.setViewOffset(-0.1f);

        }
    }

    public boolean isReversed() {
        return this.reversed;

    }

}
