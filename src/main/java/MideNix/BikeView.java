/*
 * Drives the lean of one bike model: it holds a scene node and the bike's index in the world
 * registry, and sets a lean angle with axis (0,0,1) on the first child of the node's root. bind
 * must run before attach or setTransform, because bind creates the transform matrix they use. tick
 * chooses between two modes: while the bike is in contact it settles toward a randomly picked ±90
 * target, and otherwise it sets a speed-scaled lean from physics. attach and detach add the node
 * to, and remove it from, the shared scene graph.
 */
package MideNix;

import Coral.CoralCanvas;
import Coral.Game.GameObject;
import Coral.Graphics3D.Node;
import Coral.Math.Float.FloatMath;
import Coral.Math.Float.Matrix;

public class BikeView extends GameObject {

    public Node node;

    protected Matrix transform;

    protected int index;

    /**
     * A flat 4x4 identity matrix; this file never reads it.
     */
    public float[] startPose = { 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f };

    // for model view (physics info is fetched from the registry)
    protected float lean;
    protected float targetLean;

    /**
     * transform is created only here, so attach (which resets it) and setTransform (which copies
     * into it) need bind to have run first.
     */
    public final void bind(Node scene, int idx) {
        index = idx;
        node = scene;

        transform = new Matrix();
    }

    public void resetPose() {
        lean = 0.0f;
        node.getRoot().getChild(0).setOrientation(0.0f, 0.0f, 0.0f, 1.0f);
    }

    public void settle() {
        // Moves lean 10 per call toward the target and never overshoots by more than one step;
        // going from 0 to -90 takes nine calls. A target of 0 leaves lean unchanged.
        if (targetLean < 0.0f && lean > targetLean) {
            lean -= 10.0f;
        } else if (targetLean > 0.0f && lean < targetLean) {
            lean += 10.0f;
        }

        lean = FloatMath.clamp(-90.0f, lean, 90.0f);
        node.getRoot().getChild(0).setOrientation(lean, 0.0f, 0.0f, 1.0f);
    }

    public void setLean(float newLean, boolean clamp) {
        // The lean scales with the bike's normalized speed: a newLean of 0.05 at normalized speed
        // 0.5 gives -800 * 0.025 = -20.
        lean = -800.0f * (newLean * GameData.world.getBike(index).getNormalizedSpeed());
        if (clamp) {
            lean = FloatMath.clamp(-70.0f, lean, 70.0f);
        }

        // modulation to emulate frames
        if (index < 11) {
            // Quantizes to multiples of 20, truncating toward zero: -33 becomes -1.65, then -1,
            // then -20. Indexes 11 and above keep the smooth value.
            lean *= 0.05f;
            lean = (int) lean;
            lean *= 20.0f;
        }

        node.getRoot().getChild(0).setOrientation(lean, 0.0f, 0.0f, 1.0f);
    }

    public void tick(final Bike bike) {
        // RiderScene binds its inner view with index 12, so that view skips the automatic lean
        // here and is posed by RiderScene instead.
        if (index == 12) {
            return;
        }
        if (bike.inContact) {
            // A new side is drawn only after an airborne tick has cleared the target to 0; five of
            // the ten nextInt outcomes (5 to 9) pick -90.
            if (targetLean == 0.0f) {
                if (CoralCanvas.random.nextInt(10) > 4) {
                    targetLean = -90.0f;
                } else {
                    targetLean = 90.0f;
                }
            }
            settle();
        } else {
            // Clearing the target while airborne makes the next contact pick a fresh side; below
            // speed 10 the airborne lean is left as it was.
            if (bike.getSpeed() > 10) {
                setLean(bike.lean, true);
            }
            targetLean = 0.0f;
        }
    }

    public void attach(final Node root, int channel) {
        // Detaching first removes any previous node from the scene graph before the field is
        // replaced, so the graph never holds two nodes for this view.
        detach();

        node = root;
        transform.setIdentity();

        GameData.sceneGraph.addNode(node);
    }

    public void detach() {
        if (node != null) {
            GameData.sceneGraph.removeNode(node);
            node = null;
        }
    }

    public final void setTransform(final Matrix matrix) {
        transform.set(matrix);
        node.setTransform(transform);
    }
}
