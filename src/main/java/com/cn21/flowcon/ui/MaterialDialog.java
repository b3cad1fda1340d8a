/*
 * Shows an image loaded from a file in a modal dialog with a close button. setMaterial decodes the
 * file and marks the dialog ready only on success, and show() does nothing until then, so a
 * missing or undecodable image never yields an empty dialog. setSize must come before the first
 * show, because onCreate copies the stored width and height into the image's layout parameters.
 * Both clicks are only forwarded to the listener, and the dialog does not dismiss itself.
 */
package com.cn21.flowcon.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.cn21.flowcon.R;
import com.cn21.lib.log.Logger;

import java.io.File;

/**
 * 展示物料的弹窗
 */
public class MaterialDialog extends Dialog {
	private ImageView contentView;
	private ImageButton closeButton;

	private OnMaterialDialogListener listener;

	private int width;
	private int height;

	private boolean ready = false;

	public MaterialDialog(Context context) {
		super(context, R.style.CustomDialogStyle);
		initViews();
	}

	private void initViews() {
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.fc_material_dialog);

		contentView = (ImageView) findViewById(R.id.dialog_material_content_iv);
		closeButton = (ImageButton) findViewById(R.id.dialog_material_close_iv);

		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.onContentClick();
				}
			}
		});
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.onCloseClick();
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// onCreate runs once, on the first show, so sizes set afterwards are not applied; with no
		// setSize call both are 0.
		ViewGroup.LayoutParams lp = contentView.getLayoutParams();
		lp.width = width;
		lp.height = height;
		contentView.setLayoutParams(lp);
	}

	@Override
	public void show() {
		// Silently skips showing when no image was loaded.
		if(ready)
			super.show();
	}

	public MaterialDialog setOnMaterialListener(OnMaterialDialogListener listener) {
		this.listener = listener;
		return this;
	}

	public MaterialDialog setMaterial(File materialPath) {
		if(materialPath != null && materialPath.exists()) {
			try {
				Bitmap bitmap = BitmapFactory.decodeFile(materialPath.getAbsolutePath());
				// A file that exists but does not decode is deleted, then the throw routes to the
				// same failure handling as any other exception.
				if(bitmap == null) {
					materialPath.delete();
					throw new Exception("展示物料图生成失败");
				}
				contentView.setImageBitmap(bitmap);
				ready = true;
			} catch(Exception ex) {
				Logger.logWithException("展示物料图片失败", ex);
				ready = false;
			}
		} else {
			Logger.logDebug("因为物料存储地址为空所以不展示");
			ready = false;
		}
		return this;
	}

	public MaterialDialog setSize(int width, int height) {
		this.width = width;
		this.height = height;
		return this;
	}

	public interface OnMaterialDialogListener {
		void onContentClick();
		void onCloseClick();
	}
}
