package in.bririria.gold.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import in.bririria.gold.R;
import in.bririria.gold.activities.questionFactory.QuestionFactoryShowQuestionActivity;
import in.bririria.gold.data.models.questionFactory.QuestionFactoryQuestion;

import java.util.ArrayList;

/**
 * Lists the user's submitted questions with their topic name, which the list screen fills in
 * before building the adapter ("Unknown" for an unmatched topic). Tapping a row shows the
 * question read-only.
 */
public class QuestionFactoryQuestionsAdapter extends RecyclerView.Adapter<QuestionFactoryQuestionsAdapter.ViewHolder> {

    private ArrayList<QuestionFactoryQuestion> questions;
    private Context mContext;

    public QuestionFactoryQuestionsAdapter(ArrayList<QuestionFactoryQuestion> questions, Context context) {
        this.questions = questions;
        this.mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_question_factory_question, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final QuestionFactoryQuestion question = questions.get(position);
        holder.questionTextView.setText(question.getQuestion());
        holder.topicNameTextView.setText(question.getTopicName());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The show screen parses the "Question" extra back with Gson.
                Intent intent = new Intent(mContext, QuestionFactoryShowQuestionActivity.class);
                intent.putExtra("Question", new Gson().toJson(question));
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return questions != null ? questions.size() : 0;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView questionTextView;
        TextView topicNameTextView;

        ViewHolder(View itemView) {
            super(itemView);
            questionTextView = itemView.findViewById(R.id.questionTextView);
            topicNameTextView = itemView.findViewById(R.id.topicNameTextView);
        }
    }
}
