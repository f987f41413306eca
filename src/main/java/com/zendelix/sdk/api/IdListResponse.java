package com.zendelix.sdk.api;

import java.util.List;
import java.util.Map;

public interface IdListResponse {

	List<String> getIds();

	/**
	 * Returns the search start index for result elements.
	 * Search results can be paginated by offsets to this index.
	 *
	 * @return the offset for the current page of the result
	 */
	int getStartIndex();

	/**
	 * Returns the total result count.
	 * Can be larger than the number of receivable search results {@link #getIds()}.
	 *
	 * @return the total number of found result elements
	 */
	int getTotalCount();

	/**
	 * Returns any additional context data for the response.
	 * Could be {@code null}.
	 *
	 * @return a map of data or {@code null}
	 */
	Map<String, Object> getContextData();

	// Helper

	class Simple implements IdListResponse {

		/**
		 * Covers the entire list as one page starting at 0.
		 */
		public static IdListResponse.Simple create(List<String> idList) {
			return new Simple(idList);
		}

		private final List<String> mIdList;

		private final int mStartIndex;
		private final int mCount;
		private final int mTotalCount;

		public Simple(List<String> idList) {
			mIdList = idList;
			mStartIndex = 0;
			// A null list throws here. The four-argument constructor accepts null.
			mCount = idList.size();
			mTotalCount = idList.size();
		}

		/**
		 * The count is stored but not exposed by this interface.
		 */
		public Simple(List<String> idList, int startIndex, int count, int totalCount) {
			mIdList = idList;
			mStartIndex = startIndex;
			mCount = count;
			mTotalCount = totalCount;
		}

		@Override
		public List<String> getIds() {
			return mIdList;
		}

		@Override
		public int getStartIndex() {
			return mStartIndex;
		}

		@Override
		public int getTotalCount() {
			return mTotalCount;
		}

		@Override
		public Map<String, Object> getContextData() {
			// Simple never carries context data.
			return null;
		}

	}

}
