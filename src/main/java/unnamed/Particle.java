/*
 * Moves a short-lived particle and draws it either as a square of one colour or as an image
 * animation. The owner calls update with the elapsed time each frame. That call advances the age
 * and the position and kills the particle once its lifetime is used up. render then draws live
 * particles at the fixed-point position, mapped through GameCanvasScreen.screenX and screenY.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Particle 
{    

    public boolean alive = true;       
    public byte kind = KIND_RAW_PIXELS;    
    private static final byte KIND_RAW_PIXELS = 0;    
    private static final byte KIND_RAW_ANIMATED = 1;
    private static int speedScale = 2;

    /**
     * Positions are fixed point with 8 fraction bits, since render uses x >> 8; velocities are
     * stored already multiplied by speedScale / 4.
     */
    private int x,y;                    
    private int vx,vy;                                   
    private int elapsed;
    private int lifetime;

    private int color;
    private int size;

    private Image[] frames;
    private int duration;
    private byte frameIndex;

    public Particle(int x, int y, int vx, int vy, int lifetime, int color, int size)
    {        
        this.x = x;
        this.y = y;
        // With speedScale 2 this halves the given velocity, so 1024 becomes 512.
        this.vx = (vx * speedScale) >> 2;
        this.vy = (vy * speedScale) >> 2;
        this.lifetime = lifetime;

        this.color = color;
        this.size = size;
    }

    private Particle(int x, int y, int vx, int vy, int lifetime, Image[] frames, int duration)
    {
        kind = KIND_RAW_ANIMATED;

        this.x = x;
        this.y = y;
        this.vx = (vx * speedScale) >> 2;
        this.vy = (vy * speedScale) >> 2;
        this.lifetime = lifetime;

        this.frames = frames;
        this.duration = duration;        
    }

    /**
     * Uses the lifetime as the animation duration, so the frames play once across the particle's
     * life.
     */
    public Particle(int x, int y, int vx, int vy, int lifetime, Image[] frames)
    {
        this(x, y, vx, vy, lifetime, frames, lifetime);
    }
        
    public final boolean update(int tDelta)
    {                
        if (!alive)
            return false;

        elapsed += tDelta;
        if (elapsed >= lifetime) 
        {
            alive = false;
            return false;
        } 
        else 
        {
            // Example: a stored vx of 512 and a tDelta of 20 move x by 512 * 20 >> 10 = 10, which
            // is 10/256 of a pixel.
            x += (vx * tDelta) >> 10;
            y += (vy * tDelta) >> 10;

            // Example: 4 frames, a duration of 1000 and an elapsed time of 600 give index 2; the
            // modulo only wraps when the duration is shorter than the lifetime.
            if (kind == KIND_RAW_ANIMATED)
            {
                //The frame is derived from the elapsed time, so irregular update intervals make the animation look bad
                frameIndex = (byte)((elapsed * frames.length / duration) % frames.length);
            }
        }

        return alive;
    }

    public final void render(Graphics g)
    {        
        if (!alive)
            return;

        // Pixel particles are squares centred on the position, image particles are centred too.
        if (kind == KIND_RAW_PIXELS)
        {
            g.setColor(color);        
            g.fillRect(GameCanvasScreen.screenX(x >> 8) - (size >> 1), GameCanvasScreen.screenY(y >> 8) - (size >> 1), size, size);
        }
        else g.drawImage(frames[frameIndex], GameCanvasScreen.screenX(x >> 8), GameCanvasScreen.screenY(y >> 8), Graphics.HCENTER | Graphics.VCENTER);
    }
}
