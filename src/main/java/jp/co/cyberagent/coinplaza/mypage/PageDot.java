/*
 * Adds a row of page-indicator dots to a given ViewGroup and highlights the current page. A
 * Builder collects the root, the on and off images, the dot count and the initial page. build
 * hands the builder itself to PageDot, which reads it again later. show must run before setPage,
 * because show creates the ImageViews that setPage indexes.
 */
package jp.co.cyberagent.coinplaza.mypage;

import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class PageDot {
	
	public static class Builder {
		
		/** レイアウトルート */
		private ViewGroup root;
		
		/** OFF画像リソースID */
		private int offDotImageResourceId;
		
		/** ON画像リソースID */
		private int onDotImageResourceId;
		
		/** ドット数 */
		private int size;
		
		/** 初期ページ */
		private int initialPage = 0;

		public ViewGroup getRoot() {
			return root;
		}

		public Builder setRoot(ViewGroup root) {
			this.root = root;
			return this;
		}

		public int getOffDotImageResourceId() {
			return offDotImageResourceId;
		}

		public Builder setOffDotImageResourceId(int offDotImageResourceId) {
			this.offDotImageResourceId = offDotImageResourceId;
			return this;
		}

		public int getOnDotImageResourceId() {
			return onDotImageResourceId;
		}

		public Builder setOnDotImageResourceId(int onDotImageResourceId) {
			this.onDotImageResourceId = onDotImageResourceId;
			return this;
		}

		/**
		 * The builder is kept, not copied, so setter calls made after build still change what show
		 * and setPage read.
		 */
		public PageDot build() {
			return new PageDot(this);
		}

		public Builder setSize(int size) {
			this.size = size;
			return this;
		}
		
		public int getSize() {
			return size;
		}
		
		public Builder setInitialPage(int initialPage) {
			this.initialPage = initialPage;
			return this;
		}
		
		public int getInitialPage() {
			return initialPage;
		}
	}

	private Builder builder;
	
	private int currentPage;

	private List<ImageView> dots = new ArrayList<ImageView>();
	
	private PageDot(Builder builder) {
		this.builder = builder;
		this.currentPage = builder.getInitialPage();
	}
	
	public void show() {
		ViewGroup root = builder.getRoot();
		for (int i = 0; i < builder.getSize(); i++) {
			ImageView dot = new ImageView(root.getContext());
			// Only the dot whose index equals initialPage gets the on image; an initialPage
			// outside 0..size-1 leaves every dot off.
			dot.setImageResource(i == builder.getInitialPage() ? 
					builder.getOnDotImageResourceId() : builder.getOffDotImageResourceId());
			// 5 px left and right, 6 px top and no bottom padding on every dot.
			dot.setPadding(5, 6, 5, 0);
			dots.add(dot);
			root.addView(dot);
		}
	}
	
	/**
	 * Setting the current page again switches that dot off and back on. A page outside 0..size-1
	 * throws IndexOutOfBoundsException after the old dot is already off, and currentPage keeps its
	 * old value.
	 */
	public void setPage(int page) {
		ImageView currentDot = dots.get(currentPage);
		currentDot.setImageResource(builder.getOffDotImageResourceId());
		ImageView dot = dots.get(page);
		dot.setImageResource(builder.getOnDotImageResourceId());
		currentPage = page;
	}
	
}
