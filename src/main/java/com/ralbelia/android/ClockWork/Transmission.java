/*
 * Grows a set of meshing gears one at a time, each placed against an earlier gear, and keeps a
 * running bounding box and centre. update walks gears in insertion order: it scales speed by the
 * ratio of root radii and sets the sign from turning direction. The first speed comes from
 * driverSpeed, or from another Transmission's gear once setParent or connect is called. render
 * draws gears and then screws with one shader, using static scratch objects shared by every
 * instance.
 */
package com.ralbelia.android.ClockWork;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix3;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;

public class Transmission {
    public static final int COLOR_SCHEME_BRASS = 0;
    public static final int COLOR_SCHEME_SILVER = 1;
    private static final float[] COLOR_BRASS = {1.0f, 0.83f, 0.21f, 1.0f};
    private static final float[] COLOR_SILVER = {1.0f, 1.0f, 1.0f, 1.0f};
    public static final String TAG = "Transmission";
    public static final int THRESHOLD = 5;
    /**
     * Shared by all instances; driverOrigin hands out pos itself, which the next call or gear add
     * overwrites.
     */
    public static Matrix3 mat3 = new Matrix3();
    public static Matrix4 matA = new Matrix4();
    public static Matrix4 matB = new Matrix4();
    private static Vector3 overlapTest = new Vector3();
    private static Vector3 pos = new Vector3();
    private float driverSpeed = 0.0f;
    private int parentDriverIndex = -1;
    private Transmission parentDriver = null;
    public Vector3 position = new Vector3();
    private Vector3 origin = new Vector3();
    private Vector3 mins = new Vector3();
    private Vector3 maxs = new Vector3();
    private int colorScheme = 0;
    private ArrayList<Gear> gears = new ArrayList<>(10);
    private ArrayList<Screw> screws = new ArrayList<>();
    private int numGears = 0;

    public Transmission() {
        reset();
    }

    /**
     * Only the newest gear is folded in, so this must run after every add; the ±500 values from
     * reset make the first gear replace them. x,y grow by toothRadius, z spans position.z to
     * position.z + depth.
     */
    private void calculateTransmissionDims() {
        if (this.numGears != 0) {
            Gear g = this.gears.get(this.gears.size() - 1);
            if (g != null) {
                pos.set(g.position);
                this.mins.set(Math.min(this.mins.x, pos.x - g.toothRadius()), Math.min(this.mins.y, pos.y - g.toothRadius()), Math.min(this.mins.z, pos.z));
                this.maxs.set(Math.max(this.maxs.x, pos.x + g.toothRadius()), Math.max(this.maxs.y, pos.y + g.toothRadius()), Math.max(this.maxs.z, pos.z + g.depth()));
                this.origin.set(this.mins.x + ((this.maxs.x - this.mins.x) * 0.5f), this.mins.y + ((this.maxs.y - this.mins.y) * 0.5f), this.mins.z + ((this.maxs.z - this.mins.z) * 0.5f));
            }
        }
    }

    /**
     * A centre distance below the summed tooth radii counts as overlap; the driver is skipped
     * since the candidate is placed against it on purpose.
     */
    private boolean overlapsAt(GearDef def, Gear thisDriver) {
        for (int i = 0; i < this.gears.size(); i++) {
            Gear d = this.gears.get(i);
            if (d != thisDriver) {
                overlapTest.set(d.position);
                overlapTest.sub(def.position);
                if (overlapTest.len() < def.toothRadius() + d.toothRadius()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when there are no gears or when overlapsAt finds no clash with a gear other than the
     * driver.
     */
    private boolean placeGear(GearDef def, Gear thisDriver) {
        if (this.numGears > 0) {
            for (int i = this.numGears - 1; i >= 0; i--) {
                if (overlapsAt(def, thisDriver)) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Returns the new gear or null. The first gear is taken as is with a random angle. Later ones
     * try drivers from newest to oldest, five directions 72° apart from a random start. Each try
     * must clear other gears and lie in bounds or circBounds, relative to this.position with y
     * negated. If both bounds are given, circBounds decides; if both are null, no later gear is
     * accepted.
     */
    public Gear addGear(GearDef def, Rectangle bounds, Circle circBounds) {
        boolean result;
        Gear thisDriver = null;
        float angle = 0.0f;
        if (this.numGears <= 0) {
            result = true;
        } else {
            result = false;
            int indexDriver = this.numGears - 1;
            while (indexDriver >= 0 && !result) {
                thisDriver = getGear(indexDriver);
                angle = (float) (Math.random() * MathUtils.PI2);
                for (int i = 0; i < 5 && !result; i++) {
                    angle += MathUtils.PI2 / 5.0f;
                    // Roots 3 and 2 with tooth heights 0.5 and 0.4 put the candidate 5.5 from the
                    // driver; set zeroes z, so z ends at -def.depth.
                    def.position.set(thisDriver.rootRadius() + def.rootRadius() + Math.max(def.toothHeight, thisDriver.toothHeight()), 0.0f, 0.0f);
                    Matrix4 matR = new Matrix4().setToRotation(0.0f, 0.0f, 1.0f, MathUtils.radiansToDegrees * angle);
                    def.position.rot(matR);
                    def.position.x += thisDriver.position.x;
                    def.position.y += thisDriver.position.y;
                    def.position.z -= def.depth;
                    if (placeGear(def, thisDriver)) {
                        if (bounds != null) {
                            result = bounds.contains(def.position.x - this.position.x, -(def.position.y - this.position.y));
                        }
                        if (circBounds != null) {
                            result = circBounds.contains(def.position.x - this.position.x, -(def.position.y - this.position.y));
                        }
                    }
                }
                // Once result is true the loops stop before reassigning, so thisDriver and angle
                // hold the successful try.
                indexDriver--;
            }
        }
        if (result) {
            Gear gear = new Gear(def);
            if (thisDriver != null) {
                meshTeeth(gear, thisDriver, angle);
                gear.position.z = thisDriver.position.z;
            } else {
                gear.angle((float) (2 * Math.PI * Math.random()));
            }
            gear.transmission = this;
            this.gears.add(gear);
            this.numGears++;
            calculateTransmissionDims();
            return gear;
        }
        return null;
    }

    // Turns the new gear opposite to its driver and rotates it so the teeth interlock
    private void meshTeeth(Gear gear, Gear driver, float rad) {
        gear.clockwise(!driver.clockwise());
        // Sums the driver angle scaled by the radius ratio and negated, the contact direction
        // scaled by (rD + rG)/rG, and a tooth-count offset; % keeps the sign, so the angle may be
        // negative.
        float angleDiff = (((-driver.angle()) * driver.rootRadius()) / gear.rootRadius()) + (((driver.rootRadius() + gear.rootRadius()) * rad) / gear.rootRadius()) + ((1 - 1 / gear.numTeeth()) * MathUtils.PI);
        gear.angle((float) (angleDiff % (2 * Math.PI)));
    }

    public Gear connect(Transmission parent) {
        Gear driver = null;
        int i = 0;
        // Takes the first parent gear with at most 8 teeth. If there is none, i equals
        // parent.numGears and update falls back to driverSpeed. The parent needs at least one
        // gear, since driver.depth() is read below.
        while (i < parent.numGears && (driver = parent.getGear(i)).numTeeth() > 8) {
            i++;
        }
        setParent(parent, i);
        this.position.z = -driver.depth();
        return driver;
    }

    public void setParent(Transmission parent, int driverIndex) {
        this.parentDriver = parent;
        this.parentDriverIndex = driverIndex;
    }

    /**
     * Each mesh is disposed before it is dropped; driverSpeed, parentDriverIndex and colorScheme
     * keep their values.
     */
    public void reset() {
        for (Gear g : this.gears) {
            g.dispose();
        }
        this.gears.clear();
        for (Screw s : this.screws) {
            s.dispose();
        }
        this.screws.clear();
        this.numGears = 0;
        this.parentDriver = null;
        this.position.set(0.0f, 0.0f, 0.0f);
        this.origin.set(0.0f, 0.0f, 0.0f);
        this.mins.set(500.0f, 500.0f, 500.0f);
        this.maxs.set(-500.0f, -500.0f, -500.0f);
    }

    /**
     * Speed 1 through root radii 2 then 1 gives the second gear 2. The sign comes from each gear's
     * clockwise(), and each gear turns by speed * dt.
     */
    public void update(float dt) {
        float speed = this.driverSpeed;
        if (this.parentDriver != null) {
            Gear driver = this.parentDriver.getGear(this.parentDriverIndex);
            if (driver != null) {
                speed = driver.currentSpeed();
            }
        }
        for (int i = 0; i < this.numGears; i++) {
            Gear gear = this.gears.get(i);
            if (gear != null) {
                if (i > 0) {
                    speed *= this.gears.get(i - 1).rootRadius() / gear.rootRadius();
                }
                float thisSpeed = (gear.clockwise() ? 1 : -1) * speed;
                gear.currentSpeed(thisSpeed);
                gear.turn(thisSpeed * dt);
            }
        }
    }

    public Gear getGear(int index) {
        if (index < 0 || index >= this.numGears) {
            return null;
        }
        return this.gears.get(index);
    }

    public int numGears() {
        return this.numGears;
    }

    public float driverSpeed() {
        return this.driverSpeed;
    }

    public void driverSpeed(float speed) {
        this.driverSpeed = speed;
    }

    /**
     * Returns the shared pos holding the first gear's position, or null with no gears.
     */
    public Vector3 driverOrigin() {
        if (this.numGears == 0) {
            return null;
        }
        pos.set(this.gears.get(0).position);
        return pos;
    }

    public Vector3 origin() {
        return this.origin;
    }

    public Vector3 mins() {
        return this.mins;
    }

    public Vector3 maxs() {
        return this.maxs;
    }

    public int parentDriverIndex() {
        return this.parentDriverIndex;
    }

    public Transmission parentDriver() {
        return this.parentDriver;
    }

    public int colorScheme() {
        return this.colorScheme;
    }

    public void colorScheme(int scheme) {
        this.colorScheme = scheme;
    }

    /**
     * Each mesh is rotated about z and that rotation is used as the normal matrix. The mesh and
     * transmission offsets are then added as translation. u_modelViewProject is camera.combined
     * times this model matrix, because Matrix4.mul stores the product in its first argument.
     */
    public void render(ShaderProgram shader, Camera camera) {
        for (int i = 0; i < this.gears.size(); i++) {
            Gear gear = this.gears.get(i);
            shader.setUniformf("u_color", gear.color.r, gear.color.g, gear.color.b);
            shader.setUniformf("u_attr", gear.rootRadius(), gear.position.y + this.position.y, 0.0f);
            matA.setToRotation(0.0f, 0.0f, 1.0f, gear.angle() * MathUtils.radiansToDegrees);
            mat3.set(matA);
            shader.setUniformMatrix("u_normalMatrix", mat3);
            matA.trn(gear.position).trn(this.position);
            shader.setUniformMatrix("u_modelView", matA);
            matB.set(camera.combined);
            Matrix4.mul(matB.val, matA.val);
            shader.setUniformMatrix("u_modelViewProject", matB);
            gear.render(shader, GL20.GL_TRIANGLES);
        }
        for (int i = 0; i < this.screws.size(); i++) {
            Screw screw = this.screws.get(i);
            shader.setUniformf("u_color", screw.color.r, screw.color.g, screw.color.b);
            shader.setUniformf("u_attr", screw.radius, screw.position.y + this.position.y, 0.0f);
            matA.setToRotation(0.0f, 0.0f, 1.0f, screw.angle * MathUtils.radiansToDegrees);
            mat3.set(matA);
            shader.setUniformMatrix("u_normalMatrix", mat3);
            matA.trn(screw.position).trn(this.position);
            shader.setUniformMatrix("u_modelView", matA);
            matB.set(camera.combined);
            Matrix4.mul(matB.val, matA.val);
            shader.setUniformMatrix("u_modelViewProject", matB);
            screw.render(shader, GL20.GL_TRIANGLES);
        }
    }

    public void addScrew(Screw screw) {
        this.screws.add(screw);
    }
}
