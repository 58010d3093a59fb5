/*
 * Binds a SocialObject to a list row: an author header, body text, up to three comment previews,
 * the first media item and a like control. The constructor finds the row's child views and applies
 * the gathering's colors once. populateView then fills each part in a fixed order every time the
 * holder is rebound, and subclasses override single parts. Taps on the row go to the adapter's
 * listener with the holder's adapter position, while taps on the heart toggle the like directly.
 */
package com.zenmebex.android.view_models;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmebex.android.Activity;
import com.zenmebex.android.R;
import com.zenmebex.android.data.SocialAdapter;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.util.UI;
import com.zenmebex.android.widget.WebImageView;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class SocialViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {

    protected Context context;
    /**
     * The object last bound through populateView.
     */
    protected SocialObject socialObject;
    protected ColorMap colorMap;
    private SocialAdapter.RecyclerViewClickListener listener;

    public LinearLayout headerView;
    public TextView authorNameView;
    public WebImageView authorImageView;
    public TextView createdAtView;
    public ViewGroup likeContainer;
    public ImageView likeImageView;
    public TextView likeCountView;
    public TextView textView;
    public WebImageView photoImageView;
    public ImageView videoPlayImageView;
    public LinearLayout commentsView;

    public SocialViewHolder(View view, SocialAdapter.RecyclerViewClickListener listener) {
        super(view);

        context = view.getContext();
        // Without a context the constructor stops here and leaves the views and color map null.
        if (context == null) return;

        this.listener = listener;
        // The context must be the app's Activity subclass, which supplies the gathering's color
        // map.
        colorMap = ((Activity) context).getGatheringDesign().getColors();

        headerView = (LinearLayout) view.findViewById(R.id.header_view);
        authorNameView = (TextView) view.findViewById(R.id.author_name);
        authorImageView = (WebImageView) view.findViewById(R.id.author_image);
        createdAtView = (TextView) view.findViewById(R.id.created_at);
        likeContainer = (ViewGroup) view.findViewById(R.id.like_container);
        likeImageView = (ImageView) view.findViewById(R.id.like_image);
        likeCountView = (TextView) view.findViewById(R.id.like_count);
        textView = (TextView) view.findViewById(R.id.text);
        photoImageView = (WebImageView) view.findViewById(R.id.photo_image);
        videoPlayImageView = (ImageView) view.findViewById(R.id.video_play_image);
        commentsView = (LinearLayout) view.findViewById(R.id.comments);

        UI.setTextColor(colorMap, authorNameView, ColorMap.TextColor.SECONDARY);
        UI.setTextColor(colorMap, createdAtView, ColorMap.TextColor.SECONDARY);
        UI.setTextColor(colorMap, textView, ColorMap.TextColor.PRIMARY);

        int color = colorMap.getColor(ColorMap.TextColor.PRIMARY);
        likeImageView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        int bgColor = colorMap.getColor("bg");
        // The header background is the theme background shifted by a 0.15 offset that also depends
        // on whether that background is light.
        bgColor = UI.offsetColor(bgColor, 0.15f, UI.isLightColor(bgColor));
        headerView.setBackgroundColor(bgColor);

        view.setOnClickListener(this);
    }

    /**
     * The parts show or hide their views on each bind because a recycled holder may still show an
     * earlier row.
     */
    public void populateView(@NotNull SocialObject socialObject) {
        this.socialObject = socialObject;

        populateHeaderView(socialObject);
        populateBodyText(socialObject);
        populateComments(socialObject);
        populateMedia(socialObject);
        populateLikes(socialObject);
    }

    public void populateHeaderView(SocialObject socialObject) {
        if (socialObject.authorImageUrl != null) {
            authorImageView.setImageURL(socialObject.authorImageUrl);
            authorImageView.setVisibility(View.VISIBLE);
        } else {
            authorImageView.setVisibility(View.GONE);
        }

        if (socialObject.authorName != null) {
            authorNameView.setText(socialObject.authorName);
        } else {
            authorNameView.setText(null);
        }

        // A non-null title overwrites the author name in the same view, so the title wins when
        // both exist.
        if (socialObject.title != null) {
            authorNameView.setText(socialObject.title);
        }

        if (socialObject.createdAt != null) {
            createdAtView.setText(socialObject.createdAt);
        } else {
            createdAtView.setText(null);
        }
    }

    public void populateBodyText(SocialObject socialObject) {
        if (socialObject.text != null) {
            textView.setText(socialObject.text);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    public void populateLikes(final SocialObject socialObject) {
        // Rows with likes disabled, and all comment rows, hide the whole like control and return
        // early.
        if (!socialObject.allowLikes || socialObject.kind.equals("comment")) {
            likeContainer.setVisibility(View.GONE);
            likeImageView.setVisibility(View.GONE);
            likeCountView.setVisibility(View.GONE);
            return;
        }

        likeContainer.setVisibility(View.VISIBLE);
        likeImageView.setVisibility(View.VISIBLE);
        likeCountView.setVisibility(View.VISIBLE);

        String imageName = "heart";
        if (socialObject.liked) {
            imageName = "solid_heart";
        }

        // The heart drawable is found by name; getIdentifier returns 0 when no such drawable
        // exists, and then the image is left as it was.
        int imageId = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
        if (imageId > 0) {
            likeImageView.setImageResource(imageId);
        }

        // The tap changes the like through SocialObject.updateLikeCount; this handler does not
        // redraw the row itself.
        likeImageView.setOnClickListener(v -> socialObject.updateLikeCount(context));

        // For example, a count of 1 shows "1" with the singular noun, 3 shows "3" with the plural
        // noun, and 0 or null shows the verb label instead.
        if ((socialObject.likeCount != null) && (socialObject.likeCount > 0)) {
            String plural = context.getResources()
                    .getString(R.string.label_like_plural_noun);
            String singular = context.getResources()
                    .getString(R.string.label_like_singular_noun);
            String text = String.format("%s %s", socialObject.likeCount,
                    (socialObject.likeCount > 1) ? plural : singular);
            likeCountView.setText(text);
        } else {
            String text = context.getResources()
                    .getString(R.string.label_like_verb);
            likeCountView.setText(text);
        }
    }

    public void populateMedia(SocialObject socialObject) {
        // Only the first attached media item is shown. The photo needs that item's small image
        // URL, and the play icon appears only when the item also has a video URL.
        if (socialObject.mediaObjects.size() > 0) {
            MediaObject media = socialObject.mediaObjects.get(0);

            if (media.smallImageUrl != null) {
                photoImageView.setImageURL(media.smallImageUrl);
                photoImageView.setVisibility(View.VISIBLE);

                if (media.videoUrl != null) {
                    videoPlayImageView.setVisibility(View.VISIBLE);
                } else {
                    videoPlayImageView.setVisibility(View.GONE);
                }
            } else {
                photoImageView.setVisibility(View.GONE);
                videoPlayImageView.setVisibility(View.GONE);
            }
        } else {
            photoImageView.setVisibility(View.GONE);
            videoPlayImageView.setVisibility(View.GONE);
        }
    }

    public void populateComments(SocialObject socialObject) {
        // Comment previews need the color map, which is null when construction stopped early.
        // Otherwise the container is hidden and keeps any old children.
        if ((colorMap != null) && (socialObject.comments.size() > 0)) {
            // Clears the comment views left from the row this holder showed before.
            commentsView.removeAllViews();

            // Copies at most the first three comments, or fewer when the object has fewer.
            int max = 3;
            ArrayList<SocialObject> comments = new ArrayList<>(max);
            for (int i = 0; i < max; i++) {
                if (socialObject.comments.size() > i) {
                    comments.add(socialObject.comments.get(i));
                }
            }

            for (SocialObject comment : comments) {

                SpannableStringBuilder builder = new SpannableStringBuilder();

                // The author name plus a trailing space is colored tertiary and the short text
                // primary, each span covering its whole string.
                SpannableString authorName = new SpannableString(comment.authorName + " ");
                SpannableString text = new SpannableString(comment.shortText);

                authorName.setSpan(new ForegroundColorSpan(
                                colorMap.getColor(ColorMap.TextColor.TERTIARY.colorName)), 0,
                        authorName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                text.setSpan(new ForegroundColorSpan(
                                colorMap.getColor(ColorMap.TextColor.PRIMARY.colorName)), 0,
                        text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                builder.append(authorName);
                builder.append(text);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                // Each preview gets a 4dp bottom margin and normal 16sp text.
                int dimen = context.getResources().getDimensionPixelSize(R.dimen.dimen_4dp);
                params.setMargins(0, 0, 0, dimen);

                TextView textView = new TextView(context);
                textView.setLayoutParams(params);
                textView.setTypeface(null, Typeface.NORMAL);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                textView.setText(builder, TextView.BufferType.SPANNABLE);

                commentsView.addView(textView);
            }

            commentsView.setVisibility(View.VISIBLE);
        } else {
            commentsView.setVisibility(View.GONE);
        }
    }

    /**
     * Forwards the current adapter position, which the fragment's click handler checks against
     * NO_POSITION.
     */
    @Override
    public void onClick(View view) {
        listener.onClick(view, getAdapterPosition());
    }
}
