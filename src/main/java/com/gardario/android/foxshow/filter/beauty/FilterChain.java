/*
 * Two-stage filter chain in which a LevelFilter renders the input to a texture and hands that
 * texture to the next stage. init and setSize reach the level filter before the next stage, while
 * destroy goes in reverse; with no next stage, draw renders nothing.
 */
package com.gardario.android.foxshow.filter.beauty;

import android.content.res.Resources;

import com.gardario.android.foxshow.filter.core.FilterStage;
import com.gardario.android.foxshow.filter.gl.LevelFilter;

public class FilterChain implements FilterStage {
	private FilterStage next;
	private LevelFilter levelFilter;

	public FilterChain(Resources resources, FilterStage next) {
		this.next = next;
		levelFilter = new LevelFilter(resources);
	}

	@Override
	public void init() {
		levelFilter.init();

		if (next != null) {
			next.init();
		}
	}

	@Override
	public void draw(int textureId) {
		if (next != null) {
			next.draw(levelFilter.drawToTexture(textureId));
		}
	}

	@Override
	public void setSize(int width, int height) {
		levelFilter.setSize(width, height);

		if (next != null) {
			next.setSize(width, height);
		}
	}

	@Override
	public void destroy() {
		if (next != null) {
			next.destroy();
		}
		levelFilter.destroy();
	}
}
