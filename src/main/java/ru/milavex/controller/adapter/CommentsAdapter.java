/*
 * Binds a list of Comment objects to list rows. getView inflates or reuses a row, caches its child
 * views in an ItemHolder and hands it to the static populateCommentView. That method fills in the
 * author, device icon, ratings, date, HTML text, reply target and nesting indents. The adapter
 * reads its own comments list instead of ArrayAdapter's storage, and getItem returns null past
 * that list's end, in which case the row is returned unfilled.
 */
package ru.milavex.controller.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.milavex.R;
import ru.milavex.controller.helper.ImageLoaderHelper;
import ru.milavex.model.api.comments.objects.Comment;
import ru.milavex.util.DateTimeUtils;
import ru.milavex.util.Logger;
import ru.milavex.util.ViewUtils;

public class CommentsAdapter extends ArrayAdapter<Comment> {

    private static final Logger logger = Logger.getLogger(CommentsAdapter.class);

    /**
     * Backing list for getItem, getCount and getPosition; the constructor puts an empty list in
     * place of a null argument.
     */
    private List<Comment> comments;

    public CommentsAdapter(Context context, List<Comment> comments) {
        super(context, 0);
        this.comments = comments == null ? new ArrayList<Comment>() : comments;
    }

    /**
     * Identity mapping: a comment's index is its list position.
     */
    public int getPosition(int commentIndex){
        return commentIndex;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ItemHolder holder;
        Context c = getContext();
        // A FrameLayout convertView is not treated as a comment row, so a fresh comments_item
        // layout is inflated instead of reading its tag.
        if (convertView == null || convertView instanceof FrameLayout) {

            convertView = LayoutInflater.from(c).inflate(R.layout.comments_item, null);
            holder = new ItemHolder();
            holder.commentsLeveler = (LinearLayout) convertView.findViewById(R.id.comment_leveler);
            holder.author = (TextView) convertView.findViewById(R.id.author);
            holder.authorIcon = (ImageView) convertView.findViewById(R.id.author_icon);
            holder.authorDevice = (ImageView) convertView.findViewById(R.id.device_icon);
            holder.dateTime = (TextView) convertView.findViewById(R.id.date_time);
            holder.text = (TextView) convertView.findViewById(R.id.comment_text);
            holder.imagesContainer = (LinearLayout) convertView.findViewById(R.id.images_container);
            holder.authorRating = (TextView) convertView.findViewById(R.id.author_rating);
            holder.commentRating = (TextView) convertView.findViewById(R.id.comment_rating);
            holder.repliedToIcon = convertView.findViewById(R.id.repliedToIcon);
            holder.repliedTo = (TextView) convertView.findViewById(R.id.repliedTo);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        final Comment item = getItem(i);
        // A null item (index past the list end) leaves the row showing whatever it held before.
        if (item != null) {
            populateCommentView(c, holder, item);

        }

        return convertView;
    }

    /**
     * Sets every holder view on each call so recycled rows show this comment. The exceptions are
     * the rating views, which are left as they were when the rating or the author is missing.
     */
    public static void populateCommentView(Context context, ItemHolder holder, Comment comment) {

        // "android" shows the Android icon and "ios" the Apple icon; null or any other value hides
        // the device icon.
        if (comment.getApp() == null) {
            holder.authorDevice.setVisibility(View.GONE);
        } else if (comment.getApp().equals("android")) {
            holder.authorDevice.setVisibility(View.VISIBLE);
            holder.authorDevice.setImageResource(R.drawable.ic_android);
        } else if (comment.getApp().equals("ios")) {
            holder.authorDevice.setVisibility(View.VISIBLE);
            holder.authorDevice.setImageResource(R.drawable.ic_apple);
        } else holder.authorDevice.setVisibility(View.GONE);

        Comment.Author author = comment.getAuthor();
        // Without an author the name is cleared and the default author icon is shown.
        if (author != null) {
            if (author.getName() != null) {
                holder.author.setText(author.getName());
            } else {
                holder.author.setText("");
            }

            populateRating(context, holder.authorRating, author.getRating());

            if (author.getImageUrl() != null) {
                ImageLoaderHelper.loadImageForDefault(context, holder.authorIcon, author.getImageUrl());
            } else {
                holder.authorIcon.setImageResource(R.drawable.ic_author_milavex);
            }
        } else {
            holder.author.setText("");
            holder.authorIcon.setImageResource(R.drawable.ic_author_milavex);
        }

        populateRating(context, holder.commentRating, comment.getRating());

        // DateTimeUtils picks the relative or the absolute form.
        String dateTime = DateTimeUtils.getRelativeOrAbsoluteDateTime(context, comment.getDate());
        holder.dateTime.setText(dateTime);

        //remove all images from html, each up to its own '>'
        String htmlWithoutImages = comment.getText().replaceAll("<img[^>]*>", "");
        holder.text.setText(Html.fromHtml(htmlWithoutImages));
        // The text of a comment with a negative total is drawn grey; otherwise it is black.
        if(comment.getRating()!=null&&comment.getRating().getTotal()<0){
            holder.text.setTextColor(context.getResources().getColor(R.color.grey_neutral));
        }else{
            holder.text.setTextColor(context.getResources().getColor(R.color.cBlack));
        }

        addImages(context, holder, comment);

        // Indents are added only when the layout contains comment_leveler.
        if (holder.commentsLeveler != null) {
            addLevels(context, holder, comment);
        }

        // The "replied to" label and icon appear only when the parent comment has an author with a
        // name.
        Comment itemParent = comment.getParent();
        if (itemParent != null && itemParent.getAuthor() != null && itemParent.getAuthor().getName() != null) {
            holder.repliedTo.setVisibility(View.VISIBLE);
            holder.repliedToIcon.setVisibility(View.VISIBLE);
            holder.repliedTo.setText(itemParent.getAuthor().getName());
        } else {
            holder.repliedTo.setVisibility(View.GONE);
            holder.repliedToIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Colours the total by its sign: 0 is grey, positive is green and negative is red, so -3 shows
     * "-3" in red. A null rating leaves the text view unchanged.
     */
    private static void populateRating(Context context, TextView ratingTextView, Comment.Rating rating) {

        if (rating != null) {
            Resources resources = context.getResources();
            if (rating.getTotal() == 0) {
                ratingTextView.setTextColor(resources.getColor(R.color.grey_neutral));
                ratingTextView.setText(String.valueOf(rating.getTotal()));
            } else if (rating.getTotal() > 0){
                ratingTextView.setTextColor(resources.getColor(R.color.green_positive));
                ratingTextView.setText(String.valueOf(rating.getTotal()));
            }else{
                ratingTextView.setTextColor(resources.getColor(R.color.red_negative));
                ratingTextView.setText(String.valueOf(rating.getTotal()));
            }
        }
    }

    /**
     * Empties and hides the image container, so rows never show image views.
     */
    private static void addImages(Context c, ItemHolder holder, Comment item) {
        // comments have no support for images
        holder.imagesContainer.removeAllViews();
        holder.imagesContainer.setVisibility(View.GONE);
    }

    /**
     * Each indent is 18dp wide, and indents may use up to a third of the screen width. On a 360dp
     * screen the limit is 120dp and maximumLevelsFit is 120/18+1 = 7. Level 5 (90dp, under 120)
     * gets 5 indents, while level 7 (126dp) or any deeper level gets exactly 7. For levels above 7
     * the seventh indent is flagged as the last of an overflowing comment.
     */
    private static void addLevels(Context c, ItemHolder holder, Comment item) {
        // A recycled row may still hold indents from another comment.
        holder.commentsLeveler.removeAllViews();
        int width = ViewUtils.getScreenWidthDp(c);
        int maxIndentWidth = width / 3;
        int maximumLevelsFit = (maxIndentWidth / 18) + 1;

        if (item.getLevel() * 18 < maxIndentWidth) {
            for (int j = 0; j < item.getLevel(); j++) {
                boolean isLastLevelOfCommentWithExceedingLevels = false;
                addLevel(c, holder, isLastLevelOfCommentWithExceedingLevels);
            }
        } else {

            for (int j = 0; j < maximumLevelsFit; j++) {
                boolean isLastLevelOfCommentWithExceedingLevels = isLastLevelOfCommentWithExceedingLevels(item, maximumLevelsFit, j);
                addLevel(c, holder, isLastLevelOfCommentWithExceedingLevels);
            }
        }
    }

    private static boolean isLastLevelOfCommentWithExceedingLevels(Comment item, int maximumLevelsFit, int j) {
        // True only for the final indent, and only when the comment's level exceeds what fits.
        return item.getLevel() > maximumLevelsFit && j == maximumLevelsFit - 1;
    }

    /**
     * Each indent is an empty 18dp square View with 6dp padding, appended to commentsLeveler.
     */
    private static void addLevel(Context c, ItemHolder holder, boolean isLastLevelOfCommentWithExceedingLevels) {
        View levelView = new View(c);
        int padding = ViewUtils.dpToPx(c, 6);
        levelView.setPadding(padding, padding, padding, padding);

        int px = ViewUtils.dpToPx(c, 18);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px, px);
        levelView.setLayoutParams(lp);
        holder.commentsLeveler.addView(levelView);
    }

    public List<Comment> getComments() {
        return comments;
    }

    /**
     * Replaces the backing list by reference and asks the list to redraw.
     */
    public void setComments(List<Comment> comments) {
        this.comments = comments;
        notifyDataSetChanged();
    }

    @Override
    public Comment getItem(int i) {
        Comment comment;
        if (i < comments.size()) {
            comment = comments.get(i);
        } else {
            // Logs and returns null instead of throwing when i is past the end.
            logger.e("Error occurred: comments list size: %d, expected: %d", comments.size(), i);
            comment = null;
        }
        return comment;
    }

    @Override
    public int getPosition(Comment item) {
        // A null item maps to 0, and an item not in the list gives -1 from indexOf.
        return item != null ? comments.indexOf(item) : 0;
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    /**
     * Public and static so that populateCommentView can fill a holder built outside this adapter;
     * commentsLeveler is null when the layout lacks that view.
     */
    public static class ItemHolder {
        public LinearLayout commentsLeveler;
        public TextView author;
        public ImageView authorIcon;
        public ImageView authorDevice;
        public TextView dateTime;
        public TextView text;
        public LinearLayout imagesContainer;
        public TextView authorRating;
        public TextView commentRating;
        public View repliedToIcon;
        public TextView repliedTo;
    }
}
