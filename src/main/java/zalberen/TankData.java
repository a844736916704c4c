/*
 * Mutable record of one unit's state, whose fields other package code reads and writes directly.
 * The constructor stores the given kind in both kind and initialKind, marks the unit active with
 * status 0 and no fire cooldown. Every other field starts at the Java default. Most fields are
 * bytes, so they hold -128 to 127, and larger values wrap when cast in.
 */
package zalberen;

final class TankData {

    protected byte initialKind;
    protected byte kind;
    protected int status;
    protected int layer;
    protected int active;
    protected byte thrust;
    protected byte maxSpeed;
    protected byte fireCooldown;
    protected byte reloadTime;
    protected byte turretAngle;
    protected byte bodyAngle;
    protected byte velocityX;
    protected byte velocityY;
    protected byte hopSpeed;
    protected byte friction;
    protected byte facing;
    protected byte aimAngle;
    protected byte lives;
    protected byte score;
    protected byte kills;
    protected byte rank;
    protected byte level;
    protected int timer;
    protected int x;
    protected int y;
    protected int hopHeight;
    protected int width;
    protected int height;
    protected byte flags;
    protected byte occupied = 0;
    protected byte team;
    protected byte crewLife;
    protected int life;
    protected int damage;
    protected byte maxLife;
    protected byte range;
    protected byte restTimer;
    protected byte gravity;
    protected byte frameCountX;
    protected byte frameCountY;
    protected byte canMoveX;
    protected byte canMoveY;

    TankData(byte kind) {
        this.initialKind = kind;
        this.kind = kind;
        this.status = 0;
        this.active = 1;
        this.fireCooldown = 0;
    }
}
