package app.recycler.animation;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlphaAnimationAdapterTest {

    private static final class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        ListAdapter() {
            setHasStableIds(true);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 3;
        }

        @Override
        public long getItemId(int position) {
            return position * 10L;
        }

        @Override
        public int getItemViewType(int position) {
            return position % 2;
        }
    }

    @Test
    public void wrapsTheAdapterAndAnimatesAPositionOnce() {
        AlphaAnimationAdapter adapter = new AlphaAnimationAdapter(new ListAdapter());
        assertEquals(3, adapter.getItemCount());
        assertEquals(20L, adapter.getItemId(2));
        assertEquals(1, adapter.getItemViewType(1));

        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(list.getContext()));
        list.setAdapter(adapter);
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 100);

        View first = list.getChildAt(0);
        assertEquals(0f, first.getAlpha(), 0.01f);
        adapter.onBindViewHolder(list.getChildViewHolder(first), 0);
        assertEquals(1f, first.getAlpha(), 0.01f);
    }
}
