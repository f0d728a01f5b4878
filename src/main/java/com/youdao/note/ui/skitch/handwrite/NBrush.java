/*
 * Holds the OpenGL ES 1.x brush textures and the quad buffers used to draw brush stamps and to
 * copy an offscreen buffer to the screen. loadGLTexture must run first on a live GL context: it
 * creates the texture handles and bakes two blended brush images into mipmapped textures. draw
 * then stamps a textured square of side w centred on a point, and drawOnScreen maps a buffer
 * texture onto a quad the size of the target. Both drawing calls rewrite the same vertex, texture
 * and scratch arrays in place, so each call fully resets what it uses before drawing.
 */
package com.youdao.note.ui.skitch.handwrite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLUtils;

import com.youdao.corp.R;
import com.youdao.note.utils.L;
import com.youdao.note.utils.io.IOUtils;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * NBrush控制笔的纹理和miplevel
 * 
 * 
 */
public class NBrush {
	/**
	 * Index into textures; loadGLTexture fills only TEXTURE_ID_LINE and TEXTURE_ID_POINT.
	 */
	public static final int TEXTURE_ID_DEBUG = 4;
    
	public static final int TEXTURE_ID_LINE = 2;
	public static final int TEXTURE_ID_POINT = 3;
	
	
	// 画线的笔权重
	private static final double LINE_BG_ALPHA = 0.15;
	/**
	 * Alphas are scaled by 255 and truncated when the bitmaps are blended: 0.15 gives 38, 0.9
	 * gives 229, 1.0 gives 255.
	 */
	private static final double LINE_FG_ALPHA = 1.0;
	// 画点的权重
	private static final double POINT_BG_ALPHA = 0.9;
	private static final double POINT_FG_ALPHA = 1.0;


	/**
	 * GL texture handles, TEXTURE_NUM long, filled by glGenTextures in loadGLTexture.
	 */
	private int[] textures;
	private static final int TEXTURE_NUM = 5;
	
	// 下面三个缓冲区是OpenGL的数据
	private FloatBuffer onScreenVertexBuffer,offScreenVertexBuffer,textureBuffer;
	// 涂色/离线的顶点 默认是画在一个range [(0,0),(1,0),(0,1),(1,1)]中
	private float[] onScreenVertices = { 0, 1, 1, 1,   0, 0, 1, 0 };
	/**
	 * The same unit square as onScreenVertices but with the y rows swapped, so with the shared
	 * texture coordinates the image is flipped vertically between the two paths.
	 */
	private float[] offScreenVertices = { 0, 0, 1, 0,   0, 1, 1, 1 };
	// 纹理
	private float[] texture = { 0, 0, 1, 0, 0, 1, 1, 1, };

	
	

	/**
	 * Builds the three buffers once; draw and drawOnScreen later overwrite their contents instead
	 * of allocating new ones.
	 */
	public NBrush() {
		textures = new int[TEXTURE_NUM];
		
		// Direct buffers in native byte order are needed so GL can read the floats; each float
		// takes 4 bytes, so 8 coordinates need 32 bytes.
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(onScreenVertices.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		onScreenVertexBuffer = byteBuf.asFloatBuffer();
		onScreenVertexBuffer.put(onScreenVertices);
		// Rewinds after put, so the first GL read starts at the first vertex.
		onScreenVertexBuffer.position(0);
		
		byteBuf = ByteBuffer.allocateDirect(offScreenVertices.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		offScreenVertexBuffer = byteBuf.asFloatBuffer();
		offScreenVertexBuffer.put(offScreenVertices);
		offScreenVertexBuffer.position(0);

		byteBuf = ByteBuffer.allocateDirect(texture.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		textureBuffer = byteBuf.asFloatBuffer();
		textureBuffer.put(texture);
		textureBuffer.position(0);
	}

	/**
	 * Throws on any pending GL error, so a caller fails fast instead of drawing with a broken
	 * state.
	 */
	void checkGLError(GL gl) {
		int error = ((GL10) gl).glGetError();
		if (error != GL10.GL_NO_ERROR) {
			L.d(this,"GLError 0x" + Integer.toHexString(error));
			throw new RuntimeException("GLError 0x"
					+ Integer.toHexString(error));
		}
	}

	/**
	 * 画到一个小卡纸上
	 * 
	 * @param cx 中心x
	 * @param cy 中心y
	 * @param w 宽度
	 * @param texture_type 纹理编号
	 */
	public void draw(GL10 gl, float cx, float cy, float w, int texture_type) {
		// Scales the unit square by w and shifts it so its centre is (cx, cy). Example: cx=10,
		// cy=20, w=4 gives corners (8,18), (12,18), (8,22), (12,22).
		for (int i = 0; i < offScreenVertices.length; i++) {
			newVertics[i] = offScreenVertices[i] * w;
			if (i%2 == 0) newVertics[i] += cx-w/2;
			else newVertics[i] += cy-w/2;
		}

		// put writes from position 0, left there by the previous rewind, and fills all 8 floats;
		// position(0) then rewinds for GL.
		offScreenVertexBuffer.put(newVertics);
		offScreenVertexBuffer.position(0);
		
		// Restores the unscaled 0..1 coordinates, because drawOnScreen leaves cropped coordinates
		// in this shared buffer.
		textureBuffer.put(texture);
		textureBuffer.position(0);
		
		
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, offScreenVertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);

		// texture_type must be below TEXTURE_NUM; only the line and point slots hold uploaded
		// images.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textures[texture_type]);

		
		// 10240-magnification 10241-minification
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_LINEAR_MIPMAP_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_LINEAR);
		// GL_BLEND mixes the current colour with the texture environment colour, weighted by the
		// texture value, so the brush image acts as a coverage mask.
		gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,
				GL10.GL_BLEND);
		
		

		// Four strip vertices form the two triangles of the square.
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		
	}

	/**
	 * Scratch array of 8 floats shared by draw and drawOnScreen; each call overwrites every
	 * element before use.
	 */
	float[] newVertics = new float[onScreenVertices.length];
	
	private float[] newTexture = new float[texture.length];
	/**
	 * tid is an existing texture handle whose image is buffer_width by buffer_height; only its
	 * target-sized corner is shown.
	 */
	public void drawOnScreen(GL10 gl, int tid,
			int target_width, int target_height, int buffer_width, int buffer_height) {

		L.d(this,"Draw on Screen called.");		

		
		// 顶点直接按目标尺寸缩放

		for (int i = 0; i < onScreenVertices.length; i++) {
			newVertics[i] = onScreenVertices[i];
			if (i%2 == 0)
				newVertics[i] = onScreenVertices[i] * target_width;
			else
				newVertics[i] = onScreenVertices[i] * target_height;
		}

		// Vertices now span (0,0) to (target_width, target_height) in the caller's projection
		// units.
		onScreenVertexBuffer.put(newVertics);
		onScreenVertexBuffer.position(0);
		
		
		
		// Crops the texture to the part the target covers. Example: target 480x800 and buffer
		// 512x1024 give rw=0.9375 and rh=0.78125, so only that fraction of the texture is sampled.
		float rw = (float) (1.0*target_width/buffer_width);
		float rh = (float) (1.0*target_height/buffer_height);
		for (int i = 0; i < texture.length; i ++){
			newTexture[i] = texture[i];
			if (i%2==0) newTexture[i] *= rw;
			else newTexture[i] *= rh;
		}
		
		textureBuffer.put(newTexture);
		textureBuffer.position(0);

		
		// Clear the model view matrix
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		// Resets the modelview so the quad is placed only by its vertex coordinates.
		gl.glLoadIdentity();
		gl.glColor4f(0.0f, 0.0f, 0.0f, 1.f);

		// 设置纹理
		gl.glActiveTexture(GL10.GL_TEXTURE0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D,tid);
		// GL_REPLACE takes the texel colour directly, so the buffer is copied rather than tinted.
		gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
		
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, onScreenVertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);

		// Draw the square
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		
		L.d(this,"Draw on Screen ended.");
		
	}


	public void loadGLTexture(GL10 gl, Context context) {
		// Creates all TEXTURE_NUM handles before the two uploads below index into them.
		gl.glGenTextures(TEXTURE_NUM, textures, 0);

		// Line and point textures use the same two images and differ only in background alpha.
		loadTextureFromResource2(TEXTURE_ID_LINE, R.drawable.brush_bg_img,  LINE_BG_ALPHA,
				R.drawable.brush_fg_img, LINE_FG_ALPHA,
				gl, context, true);
		loadTextureFromResource2(TEXTURE_ID_POINT, R.drawable.brush_bg_img,  POINT_BG_ALPHA,
				R.drawable.brush_fg_img, POINT_FG_ALPHA,
				gl, context, true);
		
	}

	
	/**
	 * Blends the background and foreground bitmaps and loads them into the
	 * texture at index texidx.
	 * 
	 * @param gl
	 *            - The GL Context
	 * @param context
	 *            - The Activity context
	 * @param usemip
	 *            - If use mip filtering or bilinear filter
	 */
	private void loadTextureFromResource2(int texidx, int bgResid, double bgalpha,
			int fgResid, double fgalpha, GL10 gl, Context context,
			boolean usemip) {
		// Both streams are opened before decoding so the finally block can close both, even when a
		// decode throws.
		InputStream bgis = context.getResources().openRawResource(bgResid);
		InputStream fgis = context.getResources().openRawResource(fgResid);
		Bitmap bgbitmap;
		Bitmap fgbitmap;
		try {
			bgbitmap = BitmapFactory.decodeStream(bgis);
			fgbitmap = BitmapFactory.decodeStream(fgis);
		} finally {
			IOUtils.closeQuietly(bgis);
			IOUtils.closeQuietly(fgis);
		}


		// 合并bitmap
		Bitmap bitmap = Bitmap.createBitmap(bgbitmap.getWidth(),bgbitmap.getHeight(),Bitmap.Config.ARGB_8888);
		// The composite takes the background's size; the foreground is drawn at the origin on top
		// of it and anything beyond that area is clipped.
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAlpha((int) (255 * bgalpha));
		canvas.drawBitmap(bgbitmap, 0, 0, paint);
		paint.setAlpha((int) (255 * fgalpha));
		canvas.drawBitmap(fgbitmap, 0, 0, paint);

		// The texture is bound before its parameters are set, because glTexParameterf and the
		// uploads act on the bound texture.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[texidx]);

		if (usemip) {
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
					GL10.GL_LINEAR_MIPMAP_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
					GL10.GL_LINEAR);
			// buildMipmap uploads level 0 and the smaller levels that the mipmap min filter
			// samples.
			this.buildMipmap(texidx, gl, bitmap);
		} else {
			// 设置纹理的缩放方式
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
					GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
					GL10.GL_LINEAR);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

		}
		
		// The pixels are already copied into GL, so the bitmaps can be freed.
		bitmap.recycle();
		fgbitmap.recycle();
		bgbitmap.recycle();
	}

	/**
	 * Build mipmap levels by repeatedly halving the bitmap until one side
	 * reaches 1.
	 * 
	 * @param texidx
	 *            - The texture ID int[] used with gl.glBindTexture
	 * @param gl
	 *            - The GL Context
	 * @param bitmap
	 *            - The bitmap to create mipmaps from
	 */
	private void buildMipmap(int texidx, GL10 gl, Bitmap bitmap) {
		// Each level halves both sides with integer division. Example: 64x32 uploads six levels
		// (64x32, 32x16, 16x8, 8x4, 4x2, 2x1) and stops when the height reaches 1.
		int level = 0;
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();

		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[texidx]);
		
		while (width >= 1 && height >= 1) {
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, level, bitmap, 0);
			// Stops after uploading the level in which either side has reached 1.
			if (height == 1 || width == 1) {
				break;
			}
			level++;
			height /= 2;
			width /= 2;
			Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, width, height,
					true);
			// Frees the previous level once its scaled copy exists; on the first pass this is the
			// caller's bitmap.
			bitmap.recycle();
			bitmap = bitmap2;
		}
	}
	
}
