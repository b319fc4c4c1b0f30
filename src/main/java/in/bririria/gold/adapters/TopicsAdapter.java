package in.bririria.gold.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.bririria.gold.R;
import in.bririria.gold.activities.questionFactory.QuestionFactoryAddQuestionActivity;
import in.bririria.gold.data.models.questionFactory.QuestionFactoryTopicsResponse;

import java.util.ArrayList;

/**
 * Lists question factory topics by name. Tapping a row opens the add-question screen for that
 * topic. The caller swaps topics for filtered lists and then notifies the adapter.
 */
public class TopicsAdapter extends RecyclerView.Adapter<TopicsAdapter.ViewHolder> {

    public ArrayList<QuestionFactoryTopicsResponse.Topic> topics;
    private Context mContext;

    public TopicsAdapter(ArrayList<QuestionFactoryTopicsResponse.Topic> topics, Context context) {
        this.topics = topics;
        this.mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_topic, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final QuestionFactoryTopicsResponse.Topic topic = topics.get(position);
        holder.topicNameTextView.setText(topic.name);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The add screen reads the topic with getIntExtra("QuestionTopic", -1), so a topic
                // without a key is passed as -1.
                Intent intent = new Intent(mContext, QuestionFactoryAddQuestionActivity.class);
                intent.putExtra("QuestionTopic", topic.topic != null ? topic.topic : -1);
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return topics != null ? topics.size() : 0;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView topicNameTextView;

        ViewHolder(View itemView) {
            super(itemView);
            topicNameTextView = itemView.findViewById(R.id.topicNameTextView);
        }
    }
}
