/*
 * Lists recovered files in a RecyclerView and plays audio rows in place. onBindViewHolder picks
 * each row's layout from the file name. Names ending in opus, mp3, aac or m4a get a seek bar and
 * play icon. Names starting with IMG or VID get a picture that opens PlayActivity, and the rest
 * show their name and open in another app. Playback state is shared by all holders through
 * playingPosition, playingHolder and player: opus goes through RecoverApplication, other formats
 * through a MediaPlayer held here, and a Handler ticks every 50 ms to move the bar.
 */
package com.obvonix.whatsapp.recover.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.obvonix.whatsapp.recover.PlayActivity;
import com.obvonix.whatsapp.recover.R;
import com.obvonix.whatsapp.recover.application.RecoverApplication;
import com.obvonix.whatsapp.recover.database.FileItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements Handler.Callback so the progress ticks posted to handler come back to handleMessage
 * on the thread that built the adapter.
 */
public class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.AudioViewHolder> implements Handler.Callback {
    private Activity activity;
    private RecoverApplication application;
    private List<FileItem> items;
    /**
     * Holder currently showing the playing row, or null when none is set or it was recycled;
     * refreshProgress, resetItemView and the ticks write to its views.
     */
    private AudioViewHolder playingHolder;
    /**
     * Adapter position of the row being played or paused, -1 for none; onBindViewHolder compares
     * each bound position with it to reattach playingHolder.
     */
    private int playingPosition;
    /**
     * Used only for non-opus files; null when nothing is loaded, and the opus paths never start
     * it.
     */
    private MediaPlayer player;
    /**
     * Items long-pressed into the selection, shared by all holders and kept by item rather than by
     * holder, so a selection survives scrolling.
     */
    private List<FileItem> selectedItems = new ArrayList<>();
    private Handler handler;

    /**
     * Milliseconds reached when a non-opus file was paused, sought to before resuming the same
     * row; zero skips the seek.
     */
    private int playbackPosition = 0;


    /**
     * Serves as click, long-press and seek-bar listener for one row and looks up its item through
     * getAdapterPosition, so a reused holder acts on the item it shows now.
     */
    class AudioViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
        /**
         * True means the next long press selects; it flips after every press, and each bind sets
         * it from the bound item's selection.
         */
        Boolean selected = true;
        ImageView videoIcon;
        SeekBar progressBar;
        TextView durationText;
        TextView dateText;
        TextView timestampText;
        FrameLayout playAudioLayout;
        ImageView imageView;
        ImageView playButton;
        RelativeLayout relativeLayout;
        RelativeLayout globalLayout;
        CardView cardView;
        TextView nameText;
        ImageView docIcon;

        AudioViewHolder(View itemView) {
            super(itemView);
            videoIcon = (ImageView) itemView.findViewById(R.id.thumbnail_video_icon);
            videoIcon.setOnClickListener(this);
            progressBar = (SeekBar) itemView.findViewById(R.id.progressBar2);
            progressBar.setOnSeekBarChangeListener(this);
            durationText = (TextView) itemView.findViewById(R.id.txt_audio_time);
            dateText = (TextView) itemView.findViewById(R.id.date_text);
            timestampText = (TextView) itemView.findViewById(R.id.timestamp);
            playAudioLayout = (FrameLayout) itemView.findViewById(R.id.play_audio_lay);
            imageView = itemView.findViewById(R.id.image);
            playButton = itemView.findViewById(R.id.play);
            relativeLayout = itemView.findViewById(R.id.relative);
            globalLayout = itemView.findViewById(R.id.relativeglobal);
            cardView = itemView.findViewById(R.id.cardView);
            nameText = itemView.findViewById(R.id.name);
            docIcon = itemView.findViewById(R.id.doc);

            // Long press toggles the item by the selected flag. Adding tints row, card and image
            // light gray at alpha 70 of 255 and sends displayDelete on each add. Removing clears
            // the tint and sends gonedelete only once the selection becomes empty.
            globalLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    //changer l item number selected
                    if (selected) {
                        selectedItems.add(items.get(AudioViewHolder.this.getAdapterPosition()));
                        globalLayout.setBackgroundColor(Color.argb(70, 185, 185, 185));
                        cardView.setBackgroundColor(Color.argb(70, 185, 185, 185));
                        imageView.setColorFilter(Color.argb(70, 185, 185, 185), PorterDuff.Mode.SRC_ATOP);
                        application.sendAction("displayDelete");

                    } else {

                        selectedItems.remove(items.get(AudioViewHolder.this.getAdapterPosition()));
                        globalLayout.setBackgroundColor(Color.parseColor("#00000000"));
                        cardView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        imageView.setColorFilter(Color.parseColor("#00000000"), PorterDuff.Mode.SRC_ATOP);
                        if (selectedItems.size() == 0) {
                            application.sendAction("gonedelete");
                        }
                    }

                    selected = !selected;

                    return true;
                }
            });


            // Same toggle as the row's long press, since a long press on the image goes to this
            // listener; both share the one selected flag.
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    //changer l item number selected
                    if (selected) {
                        selectedItems.add(items.get(AudioViewHolder.this.getAdapterPosition()));
                        globalLayout.setBackgroundColor(Color.argb(70, 185, 185, 185));
                        cardView.setBackgroundColor(Color.argb(70, 185, 185, 185));
                        imageView.setColorFilter(Color.argb(70, 185, 185, 185), PorterDuff.Mode.SRC_ATOP);
                        application.sendAction("displayDelete");

                    } else {

                        selectedItems.remove(items.get(AudioViewHolder.this.getAdapterPosition()));
                        globalLayout.setBackgroundColor(Color.parseColor("#00000000"));
                        cardView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        imageView.setColorFilter(Color.parseColor("#00000000"), PorterDuff.Mode.SRC_ATOP);
                        if (selectedItems.size() == 0) {
                            application.sendAction("gonedelete");
                        }
                    }

                    selected = !selected;

                    return true;
                }
            });


        }

        /**
         * Resets the playing row's views, releases the MediaPlayer and clears playingPosition to
         * -1. Needs a non-null player; it runs on completion and from releasePlayer.
         */
        private void stopPlayer() {
            if (AudioAdapter.this.playingHolder != null) {
                AudioAdapter.this.resetItemView(AudioAdapter.this.playingHolder);
            }
            AudioAdapter.this.player.release();
            AudioAdapter.this.player = null;
            AudioAdapter.this.playingPosition = -1;
        }


        private void startPlayer(String path) {
          // MediaPlayer.create prepares the file synchronously and returns null when it can't be
          // opened, which leaves player null so onClick skips the progress refresh.
          AudioAdapter.this.player = MediaPlayer.create(AudioAdapter.this.activity.getApplicationContext(), Uri.parse(path));

            if (AudioAdapter.this.player != null) {
                // When the file ends on its own, the player is torn down the same way as a manual
                // stop.
                AudioAdapter.this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        AudioViewHolder.this.stopPlayer();
                    }
                });

                AudioAdapter.this.player.start();
            }
        }


        @Override
        public void onClick(View view) {
            // Only the play icon is registered with this listener.
            if (view.getId() == R.id.thumbnail_video_icon) {
                FileItem file = AudioAdapter.this.items.get(AudioViewHolder.this.getAdapterPosition());


                // Audio and document files are read from the whatsapp folder in app-private
                // storage, e.g. files/whatsapp/note.mp3.
                String filesDirectory = AudioAdapter.this.activity.getFilesDir().toString();
                File whatsappDir = new File(filesDirectory, "whatsapp");
                String path = whatsappDir.getAbsolutePath() + "/" + file.getFileName();


                // Four cases follow: a paused track is resumed or stopped, a new track starts when
                // nothing plays, the playing row pauses, or the playing track stops when another
                // row is tapped. Tapping another row stops the current track without starting the
                // tapped one.
                if (AudioAdapter.this.application.isPaused()) {
                    // Same row while paused: non-opus seeks to the saved playbackPosition, starts
                    // and clears the paused flag; the opus path only calls resumeOpus.
                    if (AudioViewHolder.this.getAdapterPosition() == AudioAdapter.this.playingPosition) {
                        if (file.getFileName().endsWith("opus")) {
                            AudioAdapter.this.application.resumeOpus();
                        } else {
                            if (AudioAdapter.this.playbackPosition > 0) {
                                AudioAdapter.this.player.seekTo(AudioAdapter.this.playbackPosition);

                            }
                            AudioAdapter.this.player.start();
                            AudioAdapter.this.application.setPaused(false);
                        }
                    } else {
                        // A different row while paused: the paused track is stopped and its row
                        // reset, but the tapped file is not started.
                        AudioAdapter.this.playingPosition = AudioViewHolder.this.getAdapterPosition();
                        if (!AudioAdapter.this.application.isOpusPlaying()) {
                            if (AudioAdapter.this.player != null) {
                                if (AudioAdapter.this.playingHolder != null) {
                                    AudioAdapter.this.resetItemView(AudioAdapter.this.playingHolder);
                                }
                                AudioAdapter.this.releasePlayer();
                                AudioAdapter.this.application.setPaused(false);
                            }
                        } else {
                            if (AudioAdapter.this.playingHolder != null) {
                                AudioAdapter.this.resetItemView(AudioAdapter.this.playingHolder);
                            }
                            AudioAdapter.this.application.stopOpus();
                        }
                    }
                } else if (!AudioAdapter.this.application.isOpusPlaying() && (AudioAdapter.this.player == null || !AudioAdapter.this.player.isPlaying())) {
                    // Nothing plays: the tapped row becomes the playing one. Opus goes to the
                    // application; other formats get a fresh MediaPlayer after any idle one is
                    // released.
                    AudioAdapter.this.playingPosition = AudioViewHolder.this.getAdapterPosition();
                    if (file.getFileName().endsWith("opus")) {
                        if (AudioAdapter.this.application.isOpusPlaying()) {
                            if (AudioAdapter.this.playingHolder != null) {
                                AudioAdapter.this.resetItemView(AudioAdapter.this.playingHolder);
                            }
                            AudioAdapter.this.application.stopOpus();
                        }
                        AudioAdapter.this.application.playOpus(path);
                    } else {
                        if (AudioAdapter.this.player != null) {
                            if (AudioAdapter.this.playingHolder != null) {
                                AudioAdapter.this.resetItemView(AudioAdapter.this.playingHolder);
                            }
                            AudioAdapter.this.player.release();
                        }
                        playingHolder = this;
                        startPlayer(path);
                    }
                    // Set for opus too, so refreshProgress and the 1845 tick write to this row.
                    playingHolder = this;
                } else if (AudioViewHolder.this.getAdapterPosition() == AudioAdapter.this.playingPosition) {
                    // Tapping the playing row pauses it. For non-opus the position is saved in
                    // playbackPosition and the paused flag is set here, so the next tap resumes
                    // from there.
                    if (file.getFileName().endsWith("opus")) {
                        AudioAdapter.this.application.pauseOpus();
                    } else {
                        playbackPosition =AudioAdapter.this.player.getCurrentPosition();
                        AudioAdapter.this.player.pause();
                        AudioAdapter.this.application.setPaused(true);
                    }
                } else {
                    // Another row tapped while something plays: the current track is stopped and
                    // its row reset. With no opus playing, the outer condition means player exists
                    // and is playing.
                    AudioAdapter.this.playingPosition = AudioViewHolder.this.getAdapterPosition();
                    if (!AudioAdapter.this.application.isOpusPlaying()) {
                        if (AudioAdapter.this.player.isPlaying()) {
                            if (AudioAdapter.this.playingHolder != null) {
                                AudioAdapter.this.resetItemView(AudioAdapter.this.playingHolder);
                            }
                            AudioAdapter.this.releasePlayer();
                        }
                    } else {
                        if (AudioAdapter.this.playingHolder != null) {
                            AudioAdapter.this.resetItemView(AudioAdapter.this.playingHolder);
                        }
                        AudioAdapter.this.application.stopOpus();
                    }
                }
                // Runs after every branch so the bar, icon and tick match the new state. A non-opus
                // row has nothing to show once its player is released or failed to start.
                if (file.getFileName().endsWith("opus") || AudioAdapter.this.player != null)
                    AudioAdapter.this.refreshProgress(file.getFileName().endsWith("opus"));
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only the user's drags seek. setProgress from refreshProgress and the ticks reports
            // fromUser false, so the bar never seeks itself. With no MediaPlayer the drag is sent
            // to the opus player.
            if (fromUser) {
                if (AudioAdapter.this.player != null) {
                    AudioAdapter.this.player.seekTo(progress);
                } else {
                    AudioAdapter.this.application.seekOpus(progress);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * Needs an Activity whose application context is a RecoverApplication, or the cast throws
     * ClassCastException.
     */
    public AudioAdapter(List<FileItem> items, Activity activity) {
        this.items = items;
        this.playingPosition = -1;
        // Handler(Callback) binds to the looper of the calling thread, so the adapter has to be
        // built on the UI thread for the ticks to touch views there.
        this.handler = new Handler(this);
        this.activity = activity;
        this.application = (RecoverApplication) activity.getApplicationContext();
    }

    /**
     * Runs on the UI thread. Sets the bar's max to the duration in ms and its progress to the
     * position. While still playing it shows ic_play_audio and arms a 50 ms tick (about 20 updates
     * a second). Otherwise it cancels both ticks and shows ic_play. Does nothing while no holder
     * shows the playing row. Needs a non-null player for non-opus files.
     */
    private void refreshProgress(final boolean opus) {
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AudioAdapter.this.playingHolder != null && AudioAdapter.this.playingHolder.progressBar != null) {
                    int currentPosition;
                    if (opus) {
                        AudioAdapter.this.playingHolder.progressBar.setMax(AudioAdapter.this.application.getOpusDuration());
                        currentPosition = AudioAdapter.this.application.getOpusPosition();
                    } else {
                        AudioAdapter.this.playingHolder.progressBar.setMax(AudioAdapter.this.player.getDuration());
                        currentPosition = AudioAdapter.this.player.getCurrentPosition();
                    }
                    AudioAdapter.this.playingHolder.progressBar.setProgress(currentPosition);
                    AudioAdapter.this.playingHolder.progressBar.setEnabled(true);
                    if (AudioAdapter.this.application.isOpusPlaying() && !AudioAdapter.this.application.isPaused() && opus) {
                        AudioAdapter.this.playingHolder.videoIcon.setImageResource(R.drawable.ic_play_audio);
                        AudioAdapter.this.handler.sendEmptyMessageDelayed(1845, 50);
                    } else if (!opus && AudioAdapter.this.player.isPlaying()) {
                        AudioAdapter.this.playingHolder.videoIcon.setImageResource(R.drawable.ic_play_audio);
                        AudioAdapter.this.handler.sendEmptyMessageDelayed(1846, 50);
                    } else {
                        AudioAdapter.this.handler.removeMessages(1845);
                        AudioAdapter.this.handler.removeMessages(1846);
                        AudioAdapter.this.playingHolder.videoIcon.setImageResource(R.drawable.ic_play);
                    }
                }
            }
        });
    }

    /**
     * Opens a document in another app through a FileProvider content URI, typed by the MIME type
     * of its extension.
     */
    private void openFile(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        File file = new File(path);
        // e.g. report.pdf gives extension pdf and MIME application/pdf; a name without a known
        // extension gives an empty extension or a null type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String type = mime.getMimeTypeFromExtension(extension);


        // The authority must match a provider declared in the manifest, and getUriForFile throws
        // IllegalArgumentException for a file outside its configured paths.
        Uri contentUri = FileProvider.getUriForFile(
                this.activity.getApplicationContext(),
                "com.obvonix.whatsapp.recover.fileprovider", file);
        if (!extension.equalsIgnoreCase("") && type != null) {
            intent.setDataAndType(contentUri, type);
        } else {
            // unknown type: open it as a text file
            intent.setDataAndType(contentUri, "text/*");
        }
        // Grants the receiving app read access to this URI; without it the viewer could not read
        // the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // startActivity throws ActivityNotFoundException when no installed app handles the type.
        this.activity.startActivity(intent);

    }

    @SuppressLint({"SetTextI18n"})
    private void resetItemView(AudioViewHolder holder) {
        if (holder == this.playingHolder) {
            this.handler.removeMessages(1845);
            this.handler.removeMessages(1846);
        }
        holder.progressBar.setEnabled(false);
        holder.progressBar.setProgress(0);
        holder.videoIcon.setImageResource(R.drawable.ic_play);
        holder.durationText.setText("00:00");

    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onViewRecycled(AudioViewHolder holder) {
        super.onViewRecycled(holder);
        // When the given holder is the playing row, it is reset and dropped. onBindViewHolder
        // reattaches a holder when the playing position binds again.
        if (holder == this.playingHolder) {
            resetItemView(this.playingHolder);
            this.playingHolder = null;
        }
    }

    @Override
    public void onBindViewHolder(AudioViewHolder holder, int position) {
        // Sets up the row for its file kind, then reapplies the selection highlight and the time
        // text for every kind.
        final FileItem fileItem = this.items.get(position);
        String timestamp = fileItem.getTimestamp();

        String filesDirectory = this.activity.getFilesDir().toString();
        File whatsappDir = new File(filesDirectory, "whatsapp");
        File imageDir = new File(filesDirectory, "image");
        File videoDir = new File(filesDirectory, "video");
        // Used for audio and documents; pictures and videos are read from the image and video
        // folders instead.
        final String path = whatsappDir.getAbsolutePath() + "/" + fileItem.getFileName();

            // Suffix test on the name without a dot, e.g. voice.opus or song.m4a both match.
            if (fileItem.getFileName().endsWith("opus") ||fileItem.getFileName().endsWith("mp3") || fileItem.getFileName().endsWith("aac") || fileItem.getFileName().endsWith("m4a")) {
                holder.playAudioLayout.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.imageView.setVisibility(View.GONE);
                holder.durationText.setVisibility(View.VISIBLE);
                holder.relativeLayout.setVisibility(View.GONE);
                holder.nameText.setVisibility(View.GONE);
                holder.docIcon.setVisibility(View.GONE);
                holder.videoIcon.setVisibility(View.VISIBLE);
                holder.cardView.setVisibility(View.VISIBLE);
                // Clears a document click listener left on a reused holder.
                holder.cardView.setOnClickListener(null);

                // refreshProgress also restarts the tick for this holder while playback runs, so
                // the bar keeps moving after scrolling back.
                if (position == this.playingPosition) {
                    this.playingHolder = holder;
                    this.refreshProgress(fileItem.getFileName().endsWith("opus"));

                } else {
                    // Any other audio row is shown idle, undoing state left from the row this
                    // holder showed before.
                    resetItemView(holder);
                }
            } else {
                holder.playAudioLayout.setVisibility(View.GONE);

                if (fileItem.getFileName().startsWith("IMG")) {
                    holder.playAudioLayout.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.imageView.setVisibility(View.VISIBLE);
                    holder.durationText.setVisibility(View.INVISIBLE);
                    holder.relativeLayout.setVisibility(View.VISIBLE);
                    holder.nameText.setVisibility(View.GONE);
                    holder.docIcon.setVisibility(View.GONE);
                    holder.playButton.setVisibility(View.GONE);
                    holder.cardView.setVisibility(View.VISIBLE);
                    holder.cardView.setOnClickListener(null);
                    // decodeFile returns null when the file is missing or not a decodable image.
                    Bitmap bitmap = BitmapFactory.decodeFile(imageDir.getAbsolutePath() + "/" + fileItem.getFileName());
                    // Unreadable image: the card and timestamp are hidden, and timestamp is
                    // blanked so the check at the end of the bind keeps it hidden instead of
                    // showing it again.
                    if (bitmap == null) {
                        holder.cardView.setVisibility(View.GONE);
                        holder.timestampText.setVisibility(View.GONE);
                        timestamp = "";
                    } else {
                        holder.imageView.setImageBitmap(bitmap);
                    }
                    // Opens PlayActivity, passing only the file name under the ShowData extra.
                    holder.imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String file = fileItem.getFileName();
                            Intent intent = new Intent(activity, PlayActivity.class);
                            intent.putExtra("ShowData", file);
                            activity.startActivity(intent);
                        }
                    });
                } else if (fileItem.getFileName().startsWith("VID")) {
                    holder.playAudioLayout.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.imageView.setVisibility(View.VISIBLE);
                    holder.durationText.setVisibility(View.INVISIBLE);
                    holder.relativeLayout.setVisibility(View.VISIBLE);
                    holder.nameText.setVisibility(View.GONE);
                    holder.docIcon.setVisibility(View.GONE);
                    holder.playButton.setVisibility(View.VISIBLE);
                    holder.cardView.setVisibility(View.VISIBLE);
                    holder.cardView.setOnClickListener(null);
                    String filePath = videoDir.getAbsolutePath() + "/" + fileItem.getFileName();
                    // The thumbnail comes from RecoverApplication; a null bitmap leaves the image
                    // empty.
                    Bitmap bitmap = application.getVideoThumbnail(filePath);
                    holder.imageView.setImageBitmap(bitmap);
                    holder.imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String file = fileItem.getFileName();
                            Intent intent = new Intent(activity, PlayActivity.class);
                            intent.putExtra("ShowData", file);
                            activity.startActivity(intent);
                        }
                    });
                } else {
                    //doctype


                    holder.playAudioLayout.setVisibility(View.VISIBLE);
                    // Documents reuse the audio frame to show a name and icon, with the play icon
                    // and bar hidden.
                    holder.cardView.setVisibility(View.VISIBLE);
                    holder.videoIcon.setVisibility(View.GONE);
                    holder.timestampText.setVisibility(View.VISIBLE);
                    holder.nameText.setVisibility(View.VISIBLE);
                    holder.docIcon.setVisibility(View.VISIBLE);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.imageView.setVisibility(View.GONE);
                    holder.durationText.setVisibility(View.INVISIBLE);
                    holder.relativeLayout.setVisibility(View.GONE);

                    holder.nameText.setText(fileItem.getFileName());
                    holder.cardView.setVisibility(View.VISIBLE);

                    // A tap on the card opens the file through openFile with its whatsapp-folder
                    // path.
                    holder.cardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openFile(path);
                        }
                    });
                }
            }

        // The selection belongs to the item, not to the reused holder: the next long press and the
        // highlight follow it.
        holder.selected = !selectedItems.contains(fileItem);
        int tint = holder.selected ? Color.parseColor("#00000000") : Color.argb(70, 185, 185, 185);
        holder.globalLayout.setBackgroundColor(tint);
        holder.cardView.setBackgroundColor(holder.selected ? Color.parseColor("#FFFFFF") : tint);
        holder.imageView.setColorFilter(tint, PorterDuff.Mode.SRC_ATOP);

        // 24-hour time of the item's date, e.g. 14:05; the day itself is not shown.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        holder.dateText.setText(simpleDateFormat.format(fileItem.getDate()));
        if (timestamp.equals("")) {
            // An empty timestamp hides the text.
            holder.timestampText.setVisibility(View.GONE);
        } else {
            holder.timestampText.setVisibility(View.VISIBLE);
            holder.timestampText.setText(timestamp);
        }
    }

    @Override
    public AudioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AudioViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.audio, parent, false));
    }


    /**
     * The old list is cleared before being replaced, so a list obtained earlier from
     * getSelectedItems is empty as well. Rows keep their highlight and flag until rebound, since
     * onBindViewHolder derives both from selectedItems.
     */
    public void clearSelection() {
        this.selectedItems.clear();
        selectedItems = new ArrayList<>();
    }

    /**
     * Returns the adapter's own list, not a copy, so it reflects later long presses until
     * clearSelection swaps it.
     */
    public List<FileItem> getSelectedItems(){
       return this.selectedItems;
    }




    /**
     * Delegates to stopPlayer through playingHolder. When the playing row has scrolled away and
     * playingHolder is null, the player is released here the same way.
     */
    public void releasePlayer() {
        if (this.player != null) {
            if (this.playingHolder != null) this.playingHolder.stopPlayer();
            else { this.player.release(); this.player = null; this.playingPosition = -1; }
        }
    }

    // 1845 ticks the opus playback progress, 1846 the media player progress
    @Override
    public boolean handleMessage(Message message) {
        // Each tick first checks for the end of play. At the end it resets the row, stops the
        // source and clears playingPosition; otherwise it moves the bar, shows the elapsed time
        // via formatTime and queues the next tick 50 ms later.
        switch (message.what) {
            case 1845:
                // Also ends once the application no longer reports opus playing.
                if (this.application.getOpusPosition() >= this.application.getOpusDuration() || !this.application.isOpusPlaying()) {
                    if (this.playingHolder != null) {
                        resetItemView(this.playingHolder);
                    }
                    this.application.stopOpus();
                    this.playingPosition = -1;
                } else {
                    this.playingHolder.progressBar.setProgress(this.application.getOpusPosition());
                    this.handler.sendEmptyMessageDelayed(1845, 50);
                    this.playingHolder.durationText.setText(RecoverApplication.formatTime(this.application.getOpusPosition()));
                }
                return true;
            case 1846:
                // isPlaying is false after a pause too; pausing calls refreshProgress, which
                // removes this tick at once, so a pause does not reach this release.
                if (this.player.getCurrentPosition() >= this.player.getDuration() || !this.player.isPlaying()) {
                    if (this.playingHolder != null) {
                        resetItemView(this.playingHolder);
                    }
                    releasePlayer();
                    this.playingPosition = -1;
                } else {
                    this.playingHolder.progressBar.setProgress(this.player.getCurrentPosition());
                    this.handler.sendEmptyMessageDelayed(1846, 50);
                    this.playingHolder.durationText.setText(RecoverApplication.formatTime(this.player.getCurrentPosition()));
                }
                return true;
            default:
                // Returning false lets the Handler handle other message codes itself.
                return false;
        }
    }
}
