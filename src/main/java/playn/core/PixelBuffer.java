package playn.core;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Represents a mutable buffer of ARGB pixel values, that can be drawn into as if it were an image.
 * Implementations decide how the pixel values are backed: in a byte buffer, an integer array, etc.
 * 
 * Pixel values are represented in the format 0xAARRGGBB, where AA is alpha, RR is red, GG is green,
 * and BB is blue. Each component is represented by the least-significant 8 bits of each byte.
 */
public abstract class PixelBuffer {
  /**
   * Dimensions are fixed at construction and are not checked against the backing storage.
   */
  private int width, height;

  /** Initializes the pixel buffer with the specified dimensions. */
  public PixelBuffer(int width, int height) {
    this.width = width;
    this.height = height;
  }
  
  /** Returns the width of the pixel buffer. */
  public int width() {
    return width;
  }

  /** Returns the height of the pixel buffer. */
  public int height() {
    return height;
  }

  /**
   * The pixel value (0xAARRGGBB) of the pixel at the specified coordinates.
   * @throws IndexOutOfBounds if the coordinates are not in the range of the image.
   */
  public abstract int getPixel(int x, int y);

  /**
   * Sets the pixel value (0xAARRGGBB) of the pixel at the specified coordinates.
   * @throws IndexOutOfBounds if the coordinates are not in the range of the image.
   */
  public abstract void setPixel(int argb, int x, int y);

  /**
   * The alpha value of the pixel at the specified coordinates [0x00, 0xFF], the most significant
   * bits of the returned int are 0.
   * @throws IndexOutOfBounds if the coordinates are not in the range of the image.
   */
  public int getAlpha(int x, int y) {
    // The shift sign-extends, so the mask is needed. e.g. 0x80FF0000 >> 24 is 0xFFFFFF80, and
    // masking gives 0x80.
    return (getPixel(x, y) >> 24) & 0xFF;
  }

  /**
   * The red value of the pixel at the specified coordinates [0x00, 0xFF], the most significant
   * bits of the returned int are 0.
   * @throws IndexOutOfBounds if the coordinates are not in the range of the image.
   */
  public int getRed(int x, int y) {
    return (getPixel(x, y) >> 16) & 0xFF;
  }

  /**
   * The green value of the pixel at the specified coordinates [0x00, 0xFF], the most significant
   * bits of the returned int are 0.
   * @throws IndexOutOfBounds if the coordinates are not in the range of the image.
   */
  public int getGreen(int x, int y) {
    return (getPixel(x, y) >> 8) & 0xFF;
  }

  /**
   * The blue value of the pixel at the specified coordinates [0x00, 0xFF], the most significant
   * bits of the returned int are 0.
   * @throws IndexOutOfBounds if the coordinates are not in the range of the image.
   */
  public int getBlue(int x, int y) {
    return getPixel(x, y) & 0xFF;
  }

  /**
   * Sets the alpha value for (x,y), without changing the other components.  The most
   * significant bits of value should be 0.
   * @throws IndexOutOfBounds if the coordinates are not in the range of the image.
   */
  public void setAlpha(int value, int x, int y) {
    int a = value << 24;
    // The value is not masked. Bits above the low 8 would overwrite higher components, e.g.
    // setRed(0x1FF) also sets the lowest alpha bit.
    setPixel(a | (getPixel(x, y) & 0x00FFFFFF), x, y);
  }

  /**
   * Sets the red value for (x,y), without changing the other components.  The most
   * significant bits of value should be 0.
   * @throws IndexOutOfBounds if the coordinates are not in the range of the image.
   */
  public void setRed(int value, int x, int y) {
    int r = value << 16;
    // e.g. setRed(0x12) on 0xAABBCCDD gives 0xAA12CCDD.
    setPixel(r | (getPixel(x, y) & 0xFF00FFFF), x, y);
  }

  /**
   * Sets the green value for (x,y), without changing the other components.  The most
   * significant bits of value should be 0.
   * @throws IndexOutOfBounds if the coordinates are not in the range of the image.
   */
  public void setGreen(int value, int x, int y) {
    int g = value << 8;
    setPixel(g | (getPixel(x, y) & 0xFFFF00FF), x, y);
  }

  /**
   * Sets the blue value for (x,y), without changing the other components.  The most
   * significant bits of value should be 0.
   * @throws IndexOutOfBounds if the coordinates are not in the range of the image.
   */
  public void setBlue(int value, int x, int y) {
    int b = value;
    setPixel(b | (getPixel(x, y) & 0xFFFFFF00), x, y);
  }
  
  /**
   * Draws this pixel buffer onto a canvas.  Sublclasses of PixelBuffer <em>may</em> choose
   * to implement this as a no-op.  If this is the case, it shall be explicitly stated
   * in the class-level or method-level documentation.
   */
  public void draw(Canvas canvas, float x, float y) {
  }
  
  /**
   * Draws this pixel buffer onto a surface.  Sublclasses of PixelBuffer <em>may</em> choose
   * to implement this as a no-op.  If this is the case, it shall be explicitly stated
   * in the class-level or method-level documentation.
   */
  public void draw(Surface surface, float x, float y) {
  }
  
  /**
   * A pixel buffer that exposes a direct {@link ByteBuffer} for its pixels.
   */
  public static class Direct extends PixelBuffer {
    /**
     * The component offsets below assume big-endian byte order, so each pixel is stored as the
     * bytes AA RR GG BB. allocateDirect starts big-endian, and a buffer passed in must be as well.
     */
    private ByteBuffer buffer;
    private IntBuffer intBuffer;
    
    public Direct(ByteBuffer buffer, int width, int height) {
      super(width, height);
      this.buffer = buffer;
    }
    
    public Direct(int width, int height) {
      // Four bytes per pixel, e.g. 100×50 allocates 20000 bytes.
      this(ByteBuffer.allocateDirect(width * height * 4), width, height);
    }

    public ByteBuffer getByteBuffer() {
      return buffer;
    }

    protected IntBuffer intBuffer() {
      // The view is created once and shares content with buffer. It keeps the byte order buffer
      // had at that moment.
      if (intBuffer == null)
        intBuffer = buffer.asIntBuffer();
      return intBuffer;
    }
    
    private int byteIndex(int x, int y) {
      // Four times intIndex, e.g. (3,2) with width 10 gives int 23 and byte 92.
      return ((x + (y * width())) * 4);      
    }
    
    private int intIndex(int x, int y) {
      // Rows are not bounds-checked: x equal to width addresses the first pixel of the next row.
      // Only indices past the buffer's limit throw.
      return x + y * width();
    }
    
    @Override
    public int getPixel(int x, int y) {
      return intBuffer().get(intIndex(x, y));
    }
    
    @Override
    public void setPixel(int argb, int x, int y) {
      intBuffer().put(intIndex(x, y), argb);
    }
    
    @Override
    public int getAlpha(int x, int y) {
      // The absolute get leaves the buffer position unchanged.
      return getByteBuffer().get(byteIndex(x, y) + ofsAlpha) & 0xFF;
    }
    
    @Override
    public int getRed(int x, int y) {
      return getByteBuffer().get(byteIndex(x, y) + ofsRed) & 0xFF;
    }
    
    @Override
    public int getGreen(int x, int y) {
      return getByteBuffer().get(byteIndex(x, y) + ofsGreen) & 0xFF;
    }
    
    @Override
    public int getBlue(int x, int y) {
      return getByteBuffer().get(byteIndex(x, y) + ofsBlue) & 0xFF;
    }
    
    @Override
    public void setAlpha(int value, int x, int y) {
      // The byte cast keeps only the low 8 bits. Unlike the base setters, higher bits cannot spill
      // into other components.
      getByteBuffer().put(byteIndex(x, y) + ofsAlpha, (byte)value);
    }
    
    @Override
    public void setRed(int value, int x, int y) {
      getByteBuffer().put(byteIndex(x, y) + ofsRed, (byte)value);
    }
    
    @Override
    public void setGreen(int value, int x, int y) {
      getByteBuffer().put(byteIndex(x, y) + ofsGreen, (byte)value);
    }
    
    @Override
    public void setBlue(int value, int x, int y) {
      getByteBuffer().put(byteIndex(x, y) + ofsBlue, (byte)value);
    }
    
    // Byte offsets of each component within a pixel
    private static int ofsAlpha = 0;
    private static int ofsRed = 1;
    private static int ofsGreen = 2;
    private static int ofsBlue = 3;
  }
}
