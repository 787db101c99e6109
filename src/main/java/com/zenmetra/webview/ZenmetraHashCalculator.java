package com.zenmetra.webview;

/**
 * Perceptual (average) hash of a page: the picture cut into an 8x8 grid, a bit set
 * where a cell is brighter than the mean of all cells, grid row k in byte k
 */
public class ZenmetraHashCalculator
{
	public void GetHash(byte[] pixels,int width,int height,byte[] hash)
	{
		long[] sums = new long[64];
		long[] counts = new long[64];
		for (int y=0;y<height;y++)
		{
			for (int x=0;x<width;x++)
			{
				//4 bytes a pixel; the mean of the three colour bytes does not hang on their order
				int i = (y * width + x) * 4;
				// A 16x16 picture's pixel at x=3, y=9 lands in row 4, column 1, which is cell 33.
				int cell = (y * 8 / height) * 8 + x * 8 / width;
				sums[cell] += (pixels[i] & 0xff) + (pixels[i+1] & 0xff) + (pixels[i+2] & 0xff);
				counts[cell]++;
			}
		}
		double[] means = new double[64];
		double total = 0;
		for (int cell=0;cell<64;cell++)
		{
			// A cell left empty when a side is under 8 counts as 0 in the total.
			if (counts[cell] > 0)
				means[cell] = (double)sums[cell] / counts[cell];
			total += means[cell];
		}
		for (int row=0;row<8;row++)
		{
			int bits = 0;
			for (int col=0;col<8;col++)
			{
				if (means[row * 8 + col] > total / 64)
					bits |= 0x80 >> col;
			}
			hash[row] = (byte)bits;
		}
	}
}
