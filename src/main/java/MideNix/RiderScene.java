/*
 * Extends BikeView with a second, inner BikeView bound at index 12 and runs a five-state sequence
 * from tick. In state 0 it follows the bike and drives the animation ranges, gauge, sparks and
 * scene bounds. Once the bike gains contact, start copies the index-11 bike's parameters onto the
 * inner view's bike and hands it the camera. States 1 to 3 then play a start animation, ease lean
 * to zero for 3000 ms and wait 500 ms. After that, complete restores both bikes and goTo(9) is
 * called. State 4 blinks both nodes for 2000 ms and then returns to 0. attachTo must run before
 * tick, setLean or playFrame, since all three use bikeView.
 */
package MideNix;

import Coral.Game.Emitter;
import Coral.Graphics3D.Group;
import Coral.Graphics3D.Node;
import Coral.Graphics3D.Mesh;
import Coral.Util.MeshUtil;

public class RiderScene extends BikeView {

    /**
     * The world bike at the inner view's index; start assigns it.
     */
    private Bike playerBody;
    /**
     * The world bike at index 11; start assigns it.
     */
    private Bike ghostBody;

    /**
     * A RaceBinding on the inner view, enabled only between start and finish.
     */
    private RaceBinding pivot;

    // state machine
    public int state = 0;
    /**
     * start time of states 2 to 4, from System.currentTimeMillis.
     */
    private long stateTime;

    private boolean reversed = false;
    private boolean stepping = true;
    private float blend = 1.0f;
    private boolean ready = true;
    private boolean onTrack;

    private int segment;

    /**
     * Each row holds a first and last animation frame, and playFrame maps blend linearly between
     * them. Row 0 is used for leaning negative, row 1 for leaning positive, row 2 for stop/go
     * steps, row 4 for race end and row 6 for start.
     */
    private static int[][] frameRanges = new int[][] {
            { 0,   416 },
            { 463, 875 },
            { 916,  1170 },
            { 1208, 1415 },
            { 1458, 1582 },
            { 1712,  2002 },
            { 2288,  3333 }
    };

    private float gaugeTarget;
    /**
     * Eases toward gaugeTarget by a quarter of the remaining gap each riding tick.
     */
    private float gaugeValue = 50.0f;

    private BikeView bikeView;
    private Group group;
    private Mesh shadow;
    private Emitter sparks;

    public RiderScene() {
        group = new Group();
        // Emitter built into group; attach adds it under the node.
        sparks = GameData.spriteFactory.createEmitter(0, 30, group, (byte) 43, (byte) 88, (byte) 51, (byte) 96, 10L, 0L);
        sparks.setScale(0.1f, 0.1f, 0.1f);
        sparks.setOffset(0.0f, -0.5f, -1.0f);
    }

    public void reset() {
        gaugeValue = 50.0f;
        GameData.sceneManager.camera.reset();
    }

    public void attach(Node root, int index) {
        super.attach(root, index);

        group.load(263170856235874L, 12);
        group.setVisible(true);
        node.addChild(sparks);

        shadow = MeshUtil.createTexturedQuad(0.8f, 2.8f, 32382193484452L, 1);
        node.addChild(shadow);
    }

    /**
     * Children are removed while node is still set, before super.detach clears it; the inner view
     * is detached as well.
     */
    public void detach() {
        if (node != null) {
            node.removeChild(sparks);
            node.removeChild(shadow);
            group.release();
            shadow = null;
        }

        if (bikeView != null) {
            bikeView.detach();
        }

        super.detach();
    }

    public final void playFrame(int index, float blend) {
        // Example: index 2 with blend 0.5 gives 916 + (int)(254 * 0.5) = 1043.
        int frame = frameRanges[index][0] + (int) ((frameRanges[index][1] - frameRanges[index][0]) * blend);
        bikeView.node.getRoot().animate(frame);
    }

    private void updateTilt() {
        // Shadow shifts against the lean and widens with it: lean 30 gives a translation of -0.3
        // and an x scale of 0.7.
        shadow.setTranslation(-lean * 0.01f, 0.0f, 0.0f);
        shadow.setScale((40.0f + Math.abs(lean)) * 0.01f, 1.0f, 1.4f);
    }

    public void resetPose() {
        super.resetPose();
        updateTilt();
    }

    public void setLean(float newLean, boolean clamp) {
        super.setLean(newLean, clamp);
        updateTilt();
        bikeView.node.getRoot().getChild(0).setOrientation(lean, 0.0f, 0.0f, 1.0f);

        int frameA;
        if (lean < 0.0f) {
            // Advances 7 frames per degree: lean -20 gives frame 140 in row 0, and lean +20 gives
            // 463 + 140 = 603 in row 1, each capped at its row's end. A lean of exactly 0 uses
            // frame 0.
            frameA = (int) (-lean * 7.0f) + frameRanges[0][0];
            if (frameA >= frameRanges[0][1]) {
                frameA = frameRanges[0][1];
            }
        } else if (lean > 0.0f) {
            frameA = (int) (lean * 7.0f) + frameRanges[1][0];
            if (frameA >= frameRanges[1][1]) {
                frameA = frameRanges[1][1];
            }
        } else {
            frameA = 0;
        }
        bikeView.node.getRoot().animate(frameA);
        // lean 30 gives a shared spark position of (-1, 0.5, 0).
        Spark.setSharedPos(-lean / 30.0f, Math.abs(lean) / 60.0f, 0.0f);
    }

    private void start() {
        state = 1;
        blend = 0.0f;

        pivot.enabled = true;

        ghostBody = GameData.world.getBike(11);
        playerBody = GameData.world.getBike(bikeView.index);
        playerBody.enabled = true;
        playerBody.inContact = true;

        // override player bike with ghost parameters
        playerBody.copyFrom(ghostBody);

        // Zeroing after the copy stops the index-11 bike's throttle from carrying over; that bike
        // is then held with brake 5000.
        playerBody.throttle = 0.0f;

        ghostBody.throttle = 0.0f;
        ghostBody.brakeForce = 5000.0f;

        GameData.sceneManager.camera.attach(playerBody);
        // Records whether the camera was reversed and un-reverses it for the sequence. complete
        // toggles it back in that case and otherwise calls reset.
        onTrack = GameData.sceneManager.camera.isReversed();
        if (onTrack) {
            GameData.sceneManager.camera.toggleReversed();
        }

        // Saved so complete can put the index-11 bike back on this segment.
        segment = ghostBody.segment;
    }

    private void finish() {
        blend = 0.0f;
        pivot.enabled = false;

        // finish turns off physics for the inner bike, resets both poses and parks row 2 at its
        // first frame with reversed set. The next departure then plays row 2 forward.
        GameData.world.getBike(bikeView.index).enabled = false;

        resetPose();
        bikeView.resetPose();

        stepping = false;
        reversed = true;
        playFrame(2, 0.0f);
    }

    private void complete() {
        state = 4;
        finish();
        // If the saved segment is rejected, the bike stays on its current one. Segment, reset,
        // frame computation and alignment run in that order.
        if (!ghostBody.setSegment(segment)) {
            ghostBody.setSegment(ghostBody.segment);
        }
        ghostBody.reset();
        ghostBody.computeSegmentFrame();
        ghostBody.alignToSegment();
        playerBody.reset();
        if (onTrack) {
            GameData.sceneManager.camera.toggleReversed();
        } else {
            reset();
        }
    }

    public void stop() {
        finish();

        // Clearing contact on both bikes keeps the next tick from calling start again.
        GameData.world.getBike(11).inContact = false;
        GameData.world.getBike(bikeView.index).inContact = false;

        state = 0;
    }

    public void tick(Bike bike) {
        super.tick(bike);

        switch (state) {
            case 0:
                {
                    // The inner view copies the bike's world matrix each tick in states 0 and 4.
                    bikeView.setTransform(bike.getWorldMatrix());
                    if (bike.inContact) {
                        start();
                    } else {
                        float speed = bike.getSpeed();
                        float nSpeed = bike.getNormalizedSpeed();

                        Obstacle.setSpeed(speed);

                        if (bike.brakeForce > 0.0f) {
                        }

                        // A step starts when motion disagrees with the parked end: moving while
                        // reversed, or stopped while not. A leftover blend is mirrored, so 0.3
                        // becomes 0.7.
                        if (!stepping && ((speed > 0.0f && reversed) || (speed == 0.0f && !reversed))) {
                            stepping = true;
                            if (blend > 0.0f) {
                                blend = 1.0f - blend;
                            }
                        }

                        if (stepping) {
                            if (!reversed) {
                                playFrame(2, 1.0f - blend);
                            } else {
                                playFrame(2, blend);
                            }
                            // At 0.1 per tick a step lasts about ten ticks. It then parks on the
                            // end frame and flips reversed.
                            blend += 0.1f;

                            if (blend > 1.0f) {
                                if (!reversed) {
                                    playFrame(2, 0);
                                } else {
                                    playFrame(2, 1);
                                }
                                blend = 0.0f;
                                stepping = false;
                                reversed = !reversed;
                            }
                        }

                        // At normalized speed 1 the target is 62.5; below 0.75 it stays at 50, and
                        // at 0.75 both branches give 50.
                        if (nSpeed >= 0.75f) {
                            gaugeTarget = 50.0f * (nSpeed + 0.25f);
                        } else {
                            gaugeTarget = 50.0f;
                        }

                        float diff = gaugeTarget - gaugeValue;
                        // From 50 toward 62.5 the step is 3.125; in raceMode 2 the same step also
                        // advances the clock.
                        float step = diff * 0.25f;
                        gaugeValue += step;
                        GameData.sceneManager.hudLayer.setValue(gaugeValue);

                        if (GameData.sceneManager.raceMode == 2) {
                            GameData.sceneManager.advanceClock(step);
                        }

                        boolean rev = false;
                        // The sparks are lit only off lane 0 with rpm above 3500. rev is assigned
                        // inside the condition, so it stays false whenever the lane is 0.
                        if (bike.lanePosition != 0 &&
                                (rev = bike.getRpm() > 3500)) {
                            sparks.setEnabled(true);
                        } else {
                            sparks.setEnabled(false);
                        }
                        // jitter follows the same flag on every riding tick.
                        VehiclePhysics.jitter = rev;

                        if (bike.lanePosition != 0) {
                            // The bounds box sits 1.5 units back along this view's z axis and
                            // spans 0.1 either way along its x axis.
                            float ex = transform.xAxisX * 0.1f;
                            float ey = transform.xAxisY * 0.1f;
                            float ez = transform.xAxisZ * 0.1f;
                            float px = transform.posX - (transform.zAxisX * 1.5f);
                            float py = transform.posY - (transform.zAxisY * 1.5f);
                            float pz = transform.posZ - (transform.zAxisZ * 1.5f);
                            GameData.sceneManager.setBounds(px - ex, py - ey, pz - ez, px + ex, py + ey, pz + ez);
                        } else {
                            GameData.sceneManager.clearBounds();
                        }

                        // In raceState 2 the bike brakes at 5000 until stopped and is then reset.
                        // In mode 0, or mode 1 with result 4, and with no pending action, row 4
                        // plays with blend rising 0.2 per tick.
                        if (GameData.raceState == 2) {
                            bike.throttle = 0.0f;
                            if (bike.getSpeed() > 0.0f) {
                                bike.brakeForce = 5000.0f;
                            } else {
                                bike.reset();
                            }

                            if ((GameData.sceneManager.mode == 1 &&
                                    GameData.sceneManager.raceResult == 4) || GameData.sceneManager.mode == 0) {
                                if (GameData.sceneManager.pendingAction == 0) {
                                    if (blend < 1.0f) {
                                        blend += 0.2f;
                                    }
                                    playFrame(4, blend);
                                }
                            }
                        }
                    }
                }
                break;

            case 1: // START
                playFrame(6, blend);

                // At a timeStep of 0.1, blend rises 0.15 per tick and passes 1 after about seven
                // ticks.
                blend += 1.5f * GameData.timeStep;
                if (blend > 1.0f) {
                    state = 2;
                    stateTime = System.currentTimeMillis();
                }
                break;

            case 2:
                // Moves lean 1 per tick toward zero and snaps to 0 inside ±1. After 3000 ms the
                // inner view is set flat.
                if (playerBody.lean > 1.0f) {
                    playerBody.lean -= 1.0f;
                } else if (playerBody.lean < -1.0f) {
                    playerBody.lean += 1.0f;
                } else {
                    playerBody.lean = 0.0f;
                }
                bikeView.setLean(playerBody.lean, true);
                if (System.currentTimeMillis() > stateTime + 3000) {
                    stateTime = System.currentTimeMillis();
                    bikeView.setLean(0.0f, false);
                    state = 3;
                }
                break;

            case 3: // END
                // complete sets state 4, and stateTime is restarted here so the blink in state 4
                // is timed from this point.
                if (System.currentTimeMillis() > stateTime + 500) {
                    complete();
                    GameData.sceneManager.goTo(9);
                    MeshUtil.init();
                    stateTime = System.currentTimeMillis();
                }
                break;

            case 4: // RESTART
                bikeView.setTransform(bike.getWorldMatrix());

                int time = (int) (System.currentTimeMillis() - stateTime);
                if (time > 2000) {
                    state = 0;
                    GameData.world.getBike(11).inContact = false;
                    node.setVisible(true);
                    bikeView.node.setVisible(true);
                } else {
                    // Hides both nodes for the first 50 ms of each 100 ms until 2000 ms have
                    // passed, then shows them, clears contact on bike 11 and returns to state 0.
                    if (time % 100 < 50) {
                        node.setVisible(false);
                        bikeView.node.setVisible(false);
                    } else {
                        node.setVisible(true);
                        bikeView.node.setVisible(true);
                    }
                }
                break;

            default:
                break;
        }
    }

    public void settle() {
        // Holds the pose still while blinking in state 4.
        if (state != 4) {
            super.settle();
        }
    }

    public void attachTo(Node root) {
        // The first call builds the inner view. It binds with a null node so that attach's detach
        // does nothing, registers the view in the world, tunes world bike 12 with bikeSpecs[1] and
        // adds a disabled pivot. Later calls only reattach.
        if (bikeView == null) {
            bikeView = new BikeView();
            bikeView.bind(null, 12);
            GameData.world.addEntry(bikeView, false);
            GameData.world.getBike(bikeView.index).setTuning(GameData.bikeSpecs[1]);

            // create pivot afterwards
            pivot = new RaceBinding();
            pivot.bind(bikeView);
            pivot.enabled = false;
            bikeView.addComponent(pivot);

            bikeView.attach(root, 12);
            GameData.scene.add(bikeView);
        } else {
            bikeView.attach(root, 12);
        }
    }

    public void rearm() {
        // Resets blend and raises ready.
        blend = 0.0f;
        ready = true;
    }
}
