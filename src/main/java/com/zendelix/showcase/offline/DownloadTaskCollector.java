/*
 * Walks a detailed ooi through the OoiDetailedAction visitor and turns its downloadable resources
 * into a FIFO queue of OfflineDownloadTask objects. The caller creates one collector, passes it to
 * ooi.apply, then reads getTasks and getPrimaryTask. Most ooi types share addImageTasks, which
 * queues a task for each image and, where the image carries valid audio, an audio task right after
 * it. Facilities also queue their documents, and five types queue nothing. The collector also
 * remembers the image marked primary, so a caller can download just that one.
 */
package com.zendelix.showcase.offline;

import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.OfflineMapsRepository;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport;
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.Condition;
import com.zendelix.sdk.objects.ooi.verbose.CustomPage;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Event;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Guide;
import com.zendelix.sdk.objects.ooi.verbose.Hut;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage;
import com.zendelix.sdk.objects.ooi.verbose.LandingPage;
import com.zendelix.sdk.objects.ooi.verbose.Literature;
import com.zendelix.sdk.objects.ooi.verbose.Lodging;
import com.zendelix.sdk.objects.ooi.verbose.Offer;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction;
import com.zendelix.sdk.objects.ooi.verbose.Organization;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.Region;
import com.zendelix.sdk.objects.ooi.verbose.SkiResort;
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup;
import com.zendelix.sdk.objects.ooi.verbose.Story;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.ooi.verbose.Webcam;

import java.util.LinkedList;
import java.util.Queue;

// Collects the tasks for all resources related to an ooi.
class DownloadTaskCollector implements OoiDetailedAction {

    private final OAX oax;
    private final OfflineMapsRepository offlineMaps;
    /**
     * FIFO queue in insertion order: each image's task, then its audio task if any, then the
     * document tasks for facilities.
     */
    private final Queue<OfflineDownloadTask> tasks;
    /**
     * Stays null when no image is marked primary; if several are marked, the last one seen wins.
     */
    private OfflineDownloadTask primaryTask;

    /**
     * Starts with an empty queue; tasks and primaryTask accumulate across handle calls, so one
     * collector serves one ooi.
     */
    public DownloadTaskCollector(@NonNull OAX oax, @NonNull OfflineMapsRepository offlineMaps) {
        this.oax = oax;
        this.offlineMaps = offlineMaps;
        this.tasks = new LinkedList<>();
    }

    /**
     * Returns the live queue, not a copy; the downloader polls tasks from it and re-adds them
     * directly.
     */
    public Queue<OfflineDownloadTask> getTasks() {
        return tasks;
    }

    /**
     * Returns the {@link OfflineDownloadTask} of the primary image without downloading it.
     *
     * @return A {@link OfflineDownloadTask} or null if the ooi has no primary image
     */
    public @Nullable OfflineDownloadTask getPrimaryTask() {
        return primaryTask;
    }

    /**
     * Shared by most handle overloads; it does nothing for an ooi without images.
     */
    private void addImageTasks(@NonNull OoiDetailed ooi) {
        if (!ooi.getImages().isEmpty()) {
            // The display metrics are read once per ooi, and only when there is at least one
            // image.
            final DisplayMetrics metrics = oax.getContext().getResources().getDisplayMetrics();
            // Uses the longer screen side as the size cap for every image, whatever the
            // orientation. For example, 1080x2400 gives 2400.
            final int pixels = Math.max(metrics.widthPixels, metrics.heightPixels);

            for (Image image : ooi.getImages()) {
                ImageDownloadTask imageDownloadTask =
                        new ImageDownloadTask(oax, offlineMaps, ooi.getId(), image, pixels);

                tasks.add(imageDownloadTask);

                // If the image is primary, mark it as primary task
                if (image.hasRelation(ImageSnippet.Relation.IS_PRIMARY)) {
                    // The primary task also stays in the queue, so in full mode it runs along with
                    // the others.
                    primaryTask = imageDownloadTask;
                }

                // Audio is queued only when the image has audio info that reports itself valid,
                // and it goes right after the image's own task.
                if (image.getAudioInfo() != null && image.getAudioInfo().isValid()) {
                    AudioDownloadTask audioDownloadTask =
                            new AudioDownloadTask(oax, offlineMaps, ooi.getId(), image);
                    tasks.add(audioDownloadTask);
                }
            }
        }
    }

    @Override
    public void handle(Tour ooi) {
        addImageTasks(ooi);
    }

    @Override
    public void handle(Track ooi) {
        addImageTasks(ooi);
    }

    @Override
    public void handle(Poi ooi) {
        addImageTasks(ooi);
    }

    @Override
    public void handle(Webcam object) {
        addImageTasks(object);
    }

    /**
     * The Challenge, Document, Image, SocialGroup and Task handlers are empty, so those types
     * queue nothing and leave primaryTask null.
     */
    @Override
    public void handle(Challenge object) {

    }

    @Override
    public void handle(Document object) {

    }

    @Override
    public void handle(Gastronomy ooi) {
        addImageTasks(ooi);
    }

    @Override
    public void handle(Region region) {
        addImageTasks(region);
    }

    @Override
    public void handle(AvalancheReport report) {
        addImageTasks(report);
    }

    @Override
    public void handle(AccessibilityReport report) {
        addImageTasks(report);
    }

    @Override
    public void handle(Image object) {

    }

    @Override
    public void handle(Comment comment) {
        addImageTasks(comment);
    }

    @Override
    public void handle(Condition ooi) {
        addImageTasks(ooi);
    }

    @Override
    public void handle(Event ooi) {
        addImageTasks(ooi);
    }

    @Override
    public void handle(Lodging ooi) {
        addImageTasks(ooi);
    }

    @Override
    public void handle(Offer ooi) {
        addImageTasks(ooi);
    }

    @Override
    public void handle(Story ooi) {
        addImageTasks(ooi);
    }

    @Override
    public void handle(SkiResort ooi) {
        addImageTasks(ooi);
    }

    @Override
    public void handle(Literature ooi) {
        addImageTasks(ooi);
    }

    @Override
    public void handle(SocialGroup object) {

    }

    @Override
    public void handle(Basket ooi) {
        addImageTasks(ooi);
    }

    @Override
    public void handle(Hut ooi) {
        addImageTasks(ooi);
    }

    @Override
    public void handle(User ooi) {
        addImageTasks(ooi);
    }

    @Override
    public void handle(Guide ooi) {
        addImageTasks(ooi);
    }

    @Override
    public void handle(CustomPage ooi) {
        addImageTasks(ooi);
    }

    @Override
    public void handle(LandingPage object) {
        addImageTasks(object);
    }

    @Override
    public void handle(KnowledgePage object) {
        addImageTasks(object);
    }

    /**
     * Facilities are the only type that also queue document downloads, placed after all their
     * image and audio tasks.
     */
    @Override
    public void handle(Facility object) {
        addImageTasks(object);

        if (!object.getDocuments().isEmpty()) {
            for (Document document : object.getDocuments()) {
                // Documents with a null or empty URL are skipped rather than queued.
                if (document.getUrl() != null && !document.getUrl().isEmpty()) {
                    tasks.add(new DocumentDownloadTask(oax, offlineMaps, object.getId(), document));
                }
            }
        }
    }

    @Override
    public void handle(Organization object) {
        addImageTasks(object);
    }

    @Override
    public void handle(Task object) {

    }
}
