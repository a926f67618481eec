package com.rd.kx.modal;

import java.util.ArrayList;

/**
 * 分页列表数据结构
 */
@SuppressWarnings("serial")
public final class VideoPageList extends ArrayList<ContactItem> {
	/**
	 * 当前页码
	 */
	public int pageIndex;
	/**
	 * 总个数
	 */
	public int totalCount;

	/**
	 * 是否还有更多，默认有
	 */
	public boolean hasMore = true;
}
