/*
 * Adds or removes images in a caller's list in place and returns whether the list changed. Before
 * appending, addImage checks for an equal image, then an existing profile image, background image
 * or primary image, and the replace flag decides whether that match gives way or the call stops
 * with false.
 */
package com.zendelix.sdk.objects;

import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Image;

import java.util.List;

/**
 * <p>OoiUtils class.</p>
 */
public class OoiUtils {

	/**
	 * <p>addImage.</p>
	 *
	 * @param images a {@link java.util.List} object
	 * @param image a {@link com.zendelix.sdk.objects.ooi.verbose.Image} object
	 * @param replace a boolean
	 * @return a boolean
	 */
	public static boolean addImage(List<Image> images, Image image, boolean replace) {
		// A null list yields false and nothing is added.
		if (images == null) {
			return false;
		}

		// indexOf relies on Image.equals, and an equal image is swapped in at the same index so
		// the list order holds.
		final int indexOf = images.indexOf(image);
		if (indexOf != -1) {
			if (!replace) {
				return false;
			}
			images.remove(indexOf);
			images.add(indexOf, image);
			return true;
		}

		// Only the first profile image found is removed, and the new one is appended at the end,
		// not at the old position.
		if (image.hasRelation(ImageSnippet.Relation.IS_PROFILE)) {
			ImageSnippet profileImage = null;
			for (ImageSnippet snippet : images) {
				if (snippet.hasRelation(ImageSnippet.Relation.IS_PROFILE)) {
					profileImage = snippet;
					break;
				}
			}

			if (profileImage != null) {
				if (!replace) {
					return false;
				}
				images.remove(profileImage);
				images.add(image);
				return true;
			}
		}

		if (image.hasRelation(ImageSnippet.Relation.IS_BACKGROUND)) {
			Image backgroundImage = null;
			for (Image i : images) {
				if (i.hasRelation(ImageSnippet.Relation.IS_BACKGROUND)) {
					backgroundImage = i;
					break;
				}
			}

			if (backgroundImage != null) {
				if (!replace) {
					return false;
				}
				images.remove(backgroundImage);
				images.add(image);
				return true;
			}
		}

		if (image.hasRelation(ImageSnippet.Relation.IS_PRIMARY)) {
			int primaryIndex = -1;
			for (int idx = 0; idx < images.size(); ++idx) {
				if (images.get(idx).hasRelation(ImageSnippet.Relation.IS_PRIMARY)) {
					primaryIndex = idx;
					break;
				}
			}

			if (primaryIndex != -1) {
				if (!replace) {
					return false;
				}
				// The old primary keeps its index but is rebuilt as a gallery image, and the new
				// one is then appended below. For example, [A primary, B] plus C primary gives [A
				// gallery, B, C].
				images.add(primaryIndex, images.remove(primaryIndex).newBuilder().removeRelation(ImageSnippet.Relation.IS_PRIMARY).addRelation(ImageSnippet.Relation.IS_GALLERY).build());
			}
		}

		images.add(image);
		return true;
	}

	/**
	 * <p>removeImage.</p>
	 *
	 * @param images a {@link java.util.List} object
	 * @param image a {@link com.zendelix.sdk.objects.ooi.verbose.Image} object
	 * @return a boolean
	 */
	public static boolean removeImage(List<Image> images, Image image) {
		return images != null && images.remove(image);
	}

}
