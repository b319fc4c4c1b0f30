/*
 * loadQuestion resets the card and builds the asset archive name from assetVersion. It then
 * extracts the question image or audio and the option images through Functions.unzipAndGetFile,
 * and passes the options to setOptionsList, which picks one or two columns and wires up an
 * OptionsAdapter. Audio goes through one MediaPlayer: setAudioForQuestion resets it and prepares a
 * base64 data URI asynchronously. The prepared listener plays the clip unless this is the review
 * flow, and a Timer pushes playback progress to the bar every 200 ms. The first option tap turns
 * off further taps and forwards the index to the caller's listener.
 */
package in.bririria.gold.util.customviews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.bririria.gold.R;
import in.bririria.gold.adapters.OptionsAdapter;
import in.bririria.gold.data.models.tournaments.Metadata;
import in.bririria.gold.data.models.tournaments.QuestionBaseObject;
import in.bririria.gold.data.models.tournaments.ScorecardResponse;
import in.bririria.gold.util.Constants;
import in.bririria.gold.util.Functions;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A card for one question: a count line, an optional image or audio clip, the question text and
 * the option list. questionErrorCode is -1 for each question loaded and is set to MEDIA_ERROR when
 * one of its image or audio assets cannot be loaded or prepared.
 */
public class QuestionView extends FrameLayout {

    Context mContext;
    /**
     * Public so the host can read it after loadQuestion returns. Each loadQuestion resets it
     * first.
     */
    public Integer questionErrorCode = -1;

    MediaPlayer mediaPlayer;
    /**
     * False in the review flow. It is read by the prepared listener to decide whether to start
     * playback on its own.
     */
    private boolean autoPlayAudio;

    TextView questionCountTextView;
    TextView questionTextView;
    ImageView questionImageView;
    LinearLayout soundOptionLayout;
    ProgressBar mediaPlayerProgressBar;
    ImageView playPauseImageView;
    TextView replayTextView;


    RelativeLayout questionCardRelativeLayout;

    /**
     * Non-null only between playMediaPlayer and the next pause. pauseMediaPlayer cancels it and
     * sets it to null.
     */
    Timer mediaPlayerProgressUpdateTimer;

    RecyclerView recyclerView;
    // TYPE_LIST: text-only options in one column, TYPE_GRID: at least one image option, two columns
    public int layoutType = OptionsAdapter.TYPE_LIST;
    OptionsAdapter optionsAdapter;
    private OptionSelectedListener optionSelectedListener;

    RecyclerView.LayoutManager layoutManager;

    public interface OptionSelectedListener {
        void onOptionSelected(int selectedIndex);
    }

    public QuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.view_question_card, this, true);
        questionTextView = findViewById(R.id.questionTextView);
        questionCountTextView = findViewById(R.id.questionCountTextView);
        questionImageView = findViewById(R.id.questionImageView);
        soundOptionLayout = findViewById(R.id.soundOptionLayout);
        mediaPlayerProgressBar = findViewById(R.id.progress_bar);
        playPauseImageView = findViewById(R.id.play_pause_button);
        replayTextView = findViewById(R.id.replayTextView);
        questionCardRelativeLayout = findViewById(R.id.questionCardRelativeLayout);
        recyclerView = findViewById(R.id.optionsRecyclerView);

        initializeMediaPlayer();
    }

    public void loadQuestion(QuestionBaseObject questionBaseObject, String assetVersion, Integer totalQuestions, Boolean isReviewFlow, ScorecardResponse.ScorecardEntry scorecardEntry, OptionSelectedListener optionSelectedListener) {

        this.optionSelectedListener = optionSelectedListener;
        // Reset here so an error from the previous question does not carry over. Media failures
        // below set MEDIA_ERROR but loading continues, so the text and options still appear.
        questionErrorCode = -1;
        autoPlayAudio = !isReviewFlow;

        // Every optional part is hidden first and only the parts that have data are shown again,
        // so an image from an earlier question does not stay on a text-only one.
        questionCountTextView.setVisibility(GONE);
        soundOptionLayout.setVisibility(GONE);
        questionImageView.setVisibility(GONE);
        questionTextView.setVisibility(GONE);

        // zipFileName stays empty when assetVersion is null or empty. For example, "v3" gives
        // "tournament-assets/v3".
        String zipFileName = "";
        if (assetVersion != null) {
            if (!assetVersion.isEmpty()) {
                zipFileName = String.format("tournament-assets/%s", assetVersion);
            }
        }

        // A negative index leaves the counter hidden. For index 4 with 10 questions the text is
        // "Q5/10", and "/10" gets the smaller coloured style.
        if (questionBaseObject.index >= 0) {
            questionCountTextView.setVisibility(VISIBLE);
            String finalString = "Q" + (questionBaseObject.index + 1) + "/" + totalQuestions;
            questionCountTextView.setText(createFormattedString(finalString, "/" + totalQuestions, mContext.getResources().getColor(R.color.expired_tournament_card_button)));
        }

        // The image is checked first, and audio is considered only when there is no non-empty
        // image name, so a question shows at most one media item.
        if ( questionBaseObject.questionMetadata != null && questionBaseObject.questionMetadata.getImage() != null && !questionBaseObject.questionMetadata.getImage().isEmpty()) {
            // unzipAndGetFile returns an Object, and each cast here matches the kind argument
            // passed: "image" is read as a Bitmap and "audio" as a String.
            Bitmap questionImageBitmap = (Bitmap) Functions.unzipAndGetFile(mContext, zipFileName, questionBaseObject.encryptionKey, questionBaseObject.questionMetadata.getImage(), "image", questionBaseObject.leftPad);
            if ( questionImageBitmap != null ) {
                questionImageView.setImageBitmap(questionImageBitmap);
                questionImageView.setVisibility(VISIBLE);
            } else {
                questionErrorCode = Constants.MEDIA_ERROR;
            }
        } else if ((questionBaseObject.questionMetadata != null) && (questionBaseObject.questionMetadata.getAudio() != null) && !questionBaseObject.questionMetadata.getAudio().isEmpty()) {
            String audioData = (String) Functions.unzipAndGetFile(mContext, zipFileName, questionBaseObject.encryptionKey, questionBaseObject.questionMetadata.getAudio(), "audio", questionBaseObject.leftPad);
            // A null or empty audio payload counts as a media error, and the sound controls stay
            // hidden.
            if ( audioData != null && !audioData.isEmpty() ) {
                setAudioForQuestion(audioData);
            } else {
                questionErrorCode = Constants.MEDIA_ERROR;
            }
        }

        questionTextView.setText(questionBaseObject.question);
        questionTextView.setVisibility(VISIBLE);

        ArrayList<OptionsAdapter.Option> options = new ArrayList<>();
        // Shows the list again in case hideOptions hid it for an earlier question.
        showOptions();
        for (int i=0; i<questionBaseObject.options.size(); i++) {
            Metadata optionMetadata;
            // Option i gets an image only when optionsMetadata has a non-null entry at i with a
            // non-empty image name. A shorter or null metadata list leaves the remaining options
            // as text only.
            if ((questionBaseObject.optionsMetadata != null) && (questionBaseObject.optionsMetadata.size() > i) && ((optionMetadata = questionBaseObject.optionsMetadata.get(i)) != null) && ((optionMetadata.getImage() != null) && (optionMetadata.getImage().length() > 0))) {
                Bitmap optionImageBitmap = (Bitmap) Functions.unzipAndGetFile(mContext, zipFileName, questionBaseObject.encryptionKey, optionMetadata.getImage(), "image", questionBaseObject.leftPad);
                // An option whose image fails is still added, with a null bitmap, so the option
                // indexes stay aligned with questionBaseObject.options.
                if (optionImageBitmap == null) {
                    questionErrorCode = Constants.MEDIA_ERROR;
                }
                options.add(new OptionsAdapter.Option(questionBaseObject.options.get(i), optionImageBitmap));
            } else {
                options.add(new OptionsAdapter.Option(questionBaseObject.options.get(i), null));
            }
        }

        // In review the card is shrunk and the options are not clickable, because clickable is
        // passed as !isReviewFlow.
        if (isReviewFlow) {
            updateMarginsAndScale();
        }
        setOptionsList(options, !isReviewFlow, scorecardEntry);
    }

    /**
     * One MediaPlayer is created per view and reused for every question. When playback completes
     * it is rewound; it is released when the view leaves its window.
     */
    private void initializeMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // When autoPlayAudio is false, the prepared clip waits until the play button is
                // pressed.
                if (autoPlayAudio) {
                    playMediaPlayer();
                }
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // A partial reset rewinds to 0 and shows the replay prompt but keeps the loaded
                // clip, so pressing play again restarts the same audio.
                resetMediaPlayer(false);
            }
        });

        playPauseImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMediaPlayer();
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pausing first cancels the progress timer before the player is released.
        pauseMediaPlayer();
        mediaPlayer.release();
    }

    public void setAudioForQuestion(String audioData) {
        try {
            soundOptionLayout.setVisibility(VISIBLE);
            // A complete reset zeroes the progress bar and returns the player to the idle state
            // that setDataSource needs before a new clip is loaded.
            resetMediaPlayer(true);
            // A data URI with an empty media type and the base64 payload is passed as the data
            // source path.
            String voiceAsString = "data:;base64," + audioData;
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(voiceAsString);
            mediaPlayer.prepareAsync();
            // Turns the play button back on after a stopMediaPlayer call may have turned it off.
            playPauseImageView.setClickable(true);
        } catch (Exception ex) {
            // Any setup failure is reported through questionErrorCode instead of being thrown to
            // loadQuestion.
            ex.printStackTrace();
            questionErrorCode = Constants.MEDIA_ERROR;
        }
    }

    /**
     * layoutType becomes TYPE_GRID if any option has a bitmap, which gives a two-column grid.
     * Otherwise there is one column.
     */
    public void setOptionsList(ArrayList<OptionsAdapter.Option> options, boolean clickable, ScorecardResponse.ScorecardEntry scorecardEntry) {
        layoutType = OptionsAdapter.TYPE_LIST;
        for (OptionsAdapter.Option option : options) {
            if (option.bitmap != null) {
                layoutType = OptionsAdapter.TYPE_GRID;
                break;
            }
        }

        if (layoutType == OptionsAdapter.TYPE_GRID) {
            layoutManager = new GridLayoutManager(mContext, 2);
        } else {
            layoutManager = new GridLayoutManager(mContext, 1);
        }
        recyclerView.setLayoutManager(layoutManager);

        // The first tap turns off clicks on every option and refreshes the list, so later taps are
        // ignored. The index then goes to the listener passed into loadQuestion.
        optionsAdapter = new OptionsAdapter(mContext, options, layoutType, new OptionsAdapter.OptionSelectedListener() {
            @Override
            public void onOptionSelected(int selectedIndex) {
                optionsAdapter.setClickable(false);
                optionsAdapter.notifyDataSetChanged();
                optionSelectedListener.onOptionSelected(selectedIndex);
            }
        });

        optionsAdapter.setClickable(clickable);
        if (scorecardEntry != null) {
            // Passed to the adapter only when one was supplied to loadQuestion.
            optionsAdapter.setScorecardEntry(scorecardEntry);
        }
        recyclerView.setAdapter(optionsAdapter);
    }

    /**
     * INVISIBLE keeps the list's space, so the card does not resize. This relies on
     * optionsAdapter, which is created only by setOptionsList.
     */
    public void hideOptions() {
        recyclerView.setVisibility(INVISIBLE);
        optionsAdapter.setClickable(false);
        optionsAdapter.notifyDataSetChanged();
    }

    public void showOptions() {
        recyclerView.setVisibility(VISIBLE);
    }

    private void toggleMediaPlayer() {
        if ( !mediaPlayer.isPlaying() ) {
            playMediaPlayer();
        } else {
            pauseMediaPlayer();
        }
    }

    /**
     * Pauses playback and turns off the play button until the next setAudioForQuestion turns it
     * back on. The playback position is kept.
     */
    public void stopMediaPlayer() {
        pauseMediaPlayer();
        playPauseImageView.setClickable(false);
    }

    /**
     * Can be called in any playback state: the icon and timer are reset every time, and pause() is
     * issued only while the player is playing.
     */
    public void pauseMediaPlayer() {
        playPauseImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_play));
        if ( mediaPlayerProgressUpdateTimer != null ) {
            mediaPlayerProgressUpdateTimer.cancel();
            mediaPlayerProgressUpdateTimer.purge();
            mediaPlayerProgressUpdateTimer = null;
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    private void playMediaPlayer() {
        playPauseImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_pause));
        replayTextView.setVisibility(GONE);
        // A fresh timer is made on each play. Its first tick is immediate and later ticks come
        // every 200 ms at a fixed rate.
        mediaPlayerProgressUpdateTimer = new Timer();
        mediaPlayerProgressUpdateTimer.scheduleAtFixedRate(new MediaPlayerPublishProgressTask(), 0, 200);
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    /**
     * true clears the loaded clip before a new one is set. false is used on completion to rewind
     * the same clip.
     */
    private void resetMediaPlayer(boolean isCompleteReset) {
        mediaPlayerProgressBar.setProgress(0);
        pauseMediaPlayer();
        if ( isCompleteReset ) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        } else {
            mediaPlayer.seekTo(0);
            replayTextView.setVisibility(VISIBLE);
        }
    }

    private class MediaPlayerPublishProgressTask extends TimerTask {

        @Override
        public void run() {
            try {
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if ( (mediaPlayer != null) && mediaPlayer.isPlaying()) {
                                // Integer percent: 3000 ms into a 12000 ms clip gives
                                // 3000*100/12000 = 25. Exceptions are caught and printed, so a
                                // failed update only skips that tick.
                                mediaPlayerProgressBar.setProgress(mediaPlayer.getCurrentPosition() * 100 / mediaPlayer.getDuration());
                            }
                        } catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * For "Q5/10" and "/10", start is 5-3 = 2 and end is 5, so "/10" is coloured and set to 28 dip
     * while "Q5" keeps the view's style.
     */
    public SpannableString createFormattedString(String finalString, String partNeedToBeModified, int color) {
        int lengthToBeModified = partNeedToBeModified.length();
        SpannableString formattedString = new SpannableString(finalString);

        // the part to modify is the trailing "/total" of the string
        int start = finalString.length() - lengthToBeModified;
        int end = finalString.length();
        formattedString.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        formattedString.setSpan(new AbsoluteSizeSpan(28, true), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return formattedString;
    }

    /**
     * Used for review: the top margin is -35 dp converted to pixels, while the bottom value of -20
     * is passed as raw pixels. Scaling to 0.8 does not shrink the layout bounds, and the negative
     * margins pull the list into the space the smaller card leaves.
     */
    public void updateMarginsAndScale() {
        LinearLayout.LayoutParams recyclerViewLayoutParams = (LinearLayout.LayoutParams) recyclerView.getLayoutParams();
        recyclerViewLayoutParams.setMargins(0, Functions.DptoPx(mContext, -35), 0, -20);
        recyclerView.setLayoutParams(recyclerViewLayoutParams);
        questionCardRelativeLayout.setScaleX(0.8f);
        questionCardRelativeLayout.setScaleY(0.8f);
        recyclerView.setScaleX(0.8f);
        recyclerView.setScaleY(0.8f);
    }
}
