/*
 * Reads a multi-frame sprite from a stream and draws one frame at a time as 16-bit ARGB 4444
 * pixels through DirectGraphics. Formats 2, 4 and 16 hold 1, 2 or 4 bits per pixel and are
 * expanded once through the palette into pixels, after which setFrame only picks the frame's start
 * index. Formats above 20 keep the packed bytes and the palette, and setFrame decodes the chosen
 * frame into the start of pixels. draw places the frame at the shift plus its origin, mirrored
 * across the sprite width when flip is set.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.InputStream;

@SuppressWarnings("all")
public class SpriteFrame {

	private short[] pixels = null;
	private short[] offsets = null;

	public byte[] widths = null;
	public byte[] heights = null;
	public byte[] originX = null;
	public byte[] originY = null;

	/**
	 * Starts at 1 so the constructor's setFrame(0) differs and sets up frame 0.
	 */
	public int currentFrame = 1;
	public int frameCount;
	public short shiftX = 0;
	public short shiftY = 0;

	public short width;
	public short height;

	public int flip = 0;

	private boolean transparent = true;
	private short[] palette = null;

	private byte[] packedData = null;
	private byte format;
	/**
	 * Index in pixels where the current frame starts; 0 for packed formats.
	 */
	private int bufferIndex;
	public static int instances;

	public SpriteFrame(InputStream stream)
	{
		try
		{
			this.format = (byte) stream.read();
			byte paletteSize = (byte) stream.read();

			this.transparent = stream.read() == 1;
			this.frameCount = stream.read();
			// Header words are little-endian, low byte first.
			this.width = (short) ((stream.read()) | (stream.read() << 8));
			this.height = (short) ((stream.read()) | (stream.read() << 8));

			this.widths = new byte[this.frameCount];
			this.heights = new byte[this.frameCount];
			this.originX = new byte[this.frameCount];
			this.originY = new byte[this.frameCount];
			this.offsets = new short[this.frameCount];

			DataInputStream data = new DataInputStream(stream);
			data.readFully(this.widths);
			data.readFully(this.heights);
			data.readFully(this.originX);
			data.readFully(this.originY);

			for (int i = 0; i < this.frameCount; i++)
			{
				// Frame starts: pixel indexes for expanded formats, byte indexes into packedData
				// for packed ones.
				this.offsets[i] = (short) ((stream.read()) | (stream.read() << 8));
			}

			this.palette = new short[paletteSize];

			for (int i = 0; i < paletteSize; i++)
			{
				this.palette[i] = (short) ((stream.read()) | (stream.read() << 8));
			}

			int len = (stream.read()) | (stream.read() << 8);

			if (this.format > 20)
			{
				this.packedData = new byte[len];
				data.readFully(this.packedData);
                // Room for the largest frame; the decoders write 2 or 4 pixels per byte before
                // checking the count, so a 10-pixel frame in 2-bit packing writes 12, and the
                // extra 4 cover that.
                this.pixels = new short[(this.width*this.height)+4];
			}
			else
			{
				int ppb = 8;

				if (this.format == 4)
				{
					ppb = 4;
				}
				else if (this.format == 16)
				{
					ppb = 2;
				}

				this.pixels = new short[len * ppb];

				int byteIndex = 0;
				// The shift is the bits per pixel: format 2 gives 1, format 4 gives 2, and format
				// 16 gives 8, capped to 4; the mask keeps that many low bits, so each byte yields
				// its lowest bits first.
				int shiftAmount = this.format >> 1;

                if (shiftAmount > 2)
                {
                    shiftAmount = 4;
                }

				int mask = this.format - 1;

				int i = 0;
				do
				{
					int d = stream.read();
					
					int pixelIndex = byteIndex * ppb;

					for (int j = 0; j < ppb; j++)
					{
						this.pixels[pixelIndex++] = this.palette[d & mask];
						d >>= shiftAmount;
					}

					byteIndex++;
				} while (++i < len);

				// Expanded formats no longer need the palette.
				this.palette = null;
			}
		} catch (Exception e) {}

		this.setFrame(0);
		System.gc();
	}

	public void setFrame(int frameIndex)
	{
		if (this.currentFrame != frameIndex)
		{
			if (this.format <= 16)
			{
				this.bufferIndex = this.offsets[frameIndex];
			}
			else
			{
				this.bufferIndex = 0;
				int pixelCount = this.widths[frameIndex] * this.heights[frameIndex];
				int offset = this.offsets[frameIndex];

				if (this.format == 36)
				{
					for (int i = 0; i < pixelCount; i++)
					{
						// Low nibble first, then high.
						this.pixels[i] = this.palette[this.packedData[offset] & 15];                                                
						i++;
						this.pixels[i] = this.palette[(this.packedData[offset] & 255) >> 4];
						offset++;
					}
				}
				else
				{
					for (int i = 0; i < pixelCount; i++)
					{
						int d = this.packedData[offset] & 255;
						this.pixels[i] = this.palette[d & 3];
                        d = d >> 2;
						i++;
						this.pixels[i] = this.palette[d & 3];
                        d = d >> 2;
						i++;
						this.pixels[i] = this.palette[d & 3];
                        d = d >> 2;
						i++;
						this.pixels[i] = this.palette[d & 3];
						offset++;
					}
				}
			}
		}

		this.currentFrame = frameIndex;
	}

	public void setShift(int x, int y)
	{
		this.shiftX = (short) x;
		this.shiftY = (short) y;
	}

	public void draw()
	{
		if (this.flip == 0)
		{
			// The scan length is the frame width, so rows are read contiguously from bufferIndex.
			GameCanvas.directGraphics.drawPixels(this.pixels, this.transparent,
					this.bufferIndex, this.widths[this.currentFrame], this.shiftX
							+ this.originX[this.currentFrame], this.shiftY
							+ this.originY[this.currentFrame],
					this.widths[this.currentFrame], this.heights[this.currentFrame], 0,
					DirectGraphics.TYPE_USHORT_4444_ARGB);
		}
		else
		{
			// Mirrored frames measure the origin from the right edge: width 32, originX 4 and
			// frame width 10 give x = shiftX + 18.
			GameCanvas.directGraphics.drawPixels(this.pixels, this.transparent,
					this.bufferIndex, this.widths[this.currentFrame], (this.shiftX
							+ this.width - this.originX[this.currentFrame] - this.widths[this.currentFrame]),
					this.shiftY + this.originY[this.currentFrame],
					this.widths[this.currentFrame], this.heights[this.currentFrame],
					this.flip, DirectGraphics.TYPE_USHORT_4444_ARGB);
		}
	}

    /**
     * Copies a width by height block from the start of pixels into buffer at (xStart, yStart); the
     * block must fit inside buffer.
     */
    public void copyPixels(short[] buffer, int bufferWidth, int xStart, int yStart)
    {
        int pixelIndex = 0;
        int bufferOffset = (bufferWidth*yStart) + xStart;

        for (int y = 0; y < this.height; y++)
        {
            for (int x = 0; x < this.width; x++)
            {
               buffer[bufferOffset+x] = this.pixels[pixelIndex+x];
            }

            pixelIndex = pixelIndex + this.width;
            bufferOffset = bufferOffset + bufferWidth;
        }
    }
    
}
