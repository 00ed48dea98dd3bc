import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A single billboard particle. It can render either as a tinted square of a
 * fixed size or as one animated frame picked from an image group, depending on
 * which constructor is used. Positions are stored in 8.8 fixed point and
 * velocities are scaled by {@link #SCALE} / 4.
 */
final class Particle {

    /** Velocity scale fed into the integer-weighted position update. */
    private static int SCALE = 2;

    private int color;

    private int size;

    /** Index of the animation frame currently selected for drawing. */
    private byte frameIndex;

    private int frameLength;

    private Image[] frames;

    /** 0 = solid colour square, otherwise animated image sprite. */
    private byte renderMode;

    private int x;

    private int y;

    private int velX;

    private int velY;

    private int age;

    private int lifetime;

    boolean alive = true;

    /** Square particle: drawn as a tinted 2x2 rect. */
    public Particle(int x, int y, int vx, int vy, int lifetime, int color,
                    int size) {
        this.renderMode = 0;
        this.x = x;
        this.y = y;
        this.velX = vx * SCALE >> 2;
        this.velY = vy * SCALE >> 2;
        this.lifetime = lifetime;
        this.color = color;
        this.size = 2;
    }

    /** Image particle: cycles through {@code frames} over its lifetime. */
    private Particle(int x, int y, int vx, int vy, int lifetime,
                     Image[] frames, int frameLength) {
        this.renderMode = 1;
        this.x = x;
        this.y = y;
        this.velX = vx * SCALE >> 2;
        this.velY = vy * SCALE >> 2;
        this.lifetime = lifetime;
        this.frames = frames;
        this.frameLength = frameLength;
    }

    /** Stationary image particle that plays its frames once over its lifetime. */
    public Particle(int x, int y, int vx, int vy, int lifetime, Image[] frames) {
        this(x, y, 0, 0, lifetime, frames, lifetime);
    }

    /**
     * Advances the particle by {@code dt} milliseconds. Position is integrated
     * in 8.8 fixed point and the animation frame index follows the age ratio.
     *
     * @return the particle's live state after this step
     */
    public final boolean update(int dt) {
        if (!this.alive) {
            return false;
        }
        this.age += dt;
        if (this.age >= this.lifetime) {
            this.alive = false;
        } else {
            this.x += this.velX * dt >> 10;
            this.y += this.velY * dt >> 10;
            if (this.renderMode == 1) {
                this.frameIndex = (byte) (this.age * this.frames.length
                        / this.frameLength % this.frames.length);
            }
        }
        return this.alive;
    }

    /** Renders the particle centred on its current world position. */
    public final void draw(Graphics g) {
        if (!this.alive) {
            return;
        }
        if (this.renderMode == 0) {
            g.setColor(this.color);
            g.fillRect(unnamed.GameCanvasScreen.screenX(this.x >> 8) - (this.size >> 1),
                       unnamed.GameCanvasScreen.screenY(this.y >> 8) - (this.size >> 1),
                       this.size, this.size);
        } else {
            g.drawImage(this.frames[this.frameIndex],
                        unnamed.GameCanvasScreen.screenX(this.x >> 8),
                        unnamed.GameCanvasScreen.screenY(this.y >> 8),
                        Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
