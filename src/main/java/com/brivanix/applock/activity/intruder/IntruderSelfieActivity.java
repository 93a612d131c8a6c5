/*
 * Shows the stored intruder photos in a list grouped under date headers, with an empty-state panel
 * when there are none. onCreate sets the empty state from IntruderDao and starts LoadIntruderTask
 * on a five-thread executor. The task's result comes back through mHandler as message 100 and
 * fills intruders, the list the adapter shows. The top-right button opens intruder settings while
 * noIntruders is true; otherwise it offers to delete every photo through DeleteIntruderTask.
 * Tapping a photo opens ShowIntruderImageActivity with request code 300, and a RESULT_OK from it
 * reloads the list and is passed on to this activity's caller.
 */
package com.brivanix.applock.activity.intruder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivanix.applock.R;
import com.brivanix.applock.activity.base.LockActivity;
import com.brivanix.applock.adapter.ItemIntruderSelfieImvAdapter;
import com.brivanix.applock.entity.IntruderEntity;
import com.litesuits.common.assist.Check;
import com.litesuits.common.io.FileUtils;

import app.lock.ui.FirebaseLogger;
import app.lock.ui.AppLockSettings;
import app.lock.ui.IntruderDao;
import app.lock.ui.SystemCapabilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IntruderSelfieActivity extends LockActivity implements View.OnClickListener {

    @Bind(R.id.iv_back)
    ImageView mIvBack;
    @Bind(R.id.tv_title)
    TextView mTvTitle;
    @Bind(R.id.iv_setting)
    ImageView mIvSetting;
    @Bind(R.id.ll_no_intruder)
    LinearLayout mLlNoIntruder;
    @Bind(R.id.lv)
    ListView mLv;
    /**
     * Decides what the top-right button does. It is set from IntruderDao in refreshEmptyState, on
     * an empty load result, and to true as soon as deletion is confirmed.
     */
    private boolean noIntruders = true;
    private AlertDialog confirmDialog;

    /**
     * Date headers and photos in display order. The adapter, the detail screen's extras and
     * DeleteIntruderTask all receive this same list object.
     */
    private ArrayList<IntruderEntity> intruders = new ArrayList<>();
    private ItemIntruderSelfieImvAdapter itemAdapter;
    /**
     * Both tasks share this pool, so a load and a delete can run at the same time. The pool is
     * shut down in onDestroy.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(5);

    private LoadIntruderTask loadTask;
    private DeleteIntruderTask deleteTask;
    /**
     * Set while LoadIntruderTask is working and cleared in its onPostExecute. While it is set,
     * loadIntruders ignores new requests.
     */
    private boolean loading = false;

    /**
     * Created on the main thread, so task results are handled there. Only code 100, the load
     * result, is acted on; code 200 from DeleteIntruderTask arrives here and is ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                onIntruderListLoaded((List<IntruderEntity>) msg.obj);
            }
        }
    };

    /**
     * A null or empty result goes to refreshEmptyState, which re-reads IntruderDao instead of
     * using the list. Otherwise the result replaces the contents of intruders and a fresh adapter
     * is built. This path does not change the visibility of the list or the empty panel.
     */
    private void onIntruderListLoaded(List<IntruderEntity> intruderList) {
        if (Check.isEmpty(intruderList)) {
            noIntruders = true;
            refreshEmptyState();
        } else {
            intruders.clear();
            intruders.addAll(intruderList);
            setupListView();
        }
    }

    /**
     * Runs after every non-empty load, replacing both the adapter and the click listener.
     */
    private void setupListView() {
        itemAdapter = new ItemIntruderSelfieImvAdapter(this, intruders);
        mLv.setAdapter(itemAdapter);
        mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // type 1 is a photo item, type 0 a date header
                if(IntruderSelfieActivity.this.itemAdapter.getItemViewType(position)==1){
                    // position indexes intruders directly, headers included, so the photo sent as
                    // "object" matches the row tapped within the full list sent as "entity".
                    Intent intent = new Intent(IntruderSelfieActivity.this.mActivity,ShowIntruderImageActivity.class);
                    intent.putExtra("from_unlock_activity",false);
                    intent.putExtra("object",intruders.get(position));
                    intent.putParcelableArrayListExtra("entity",intruders);
                    // Request code 300 is what onActivityResult checks for.
                    startActivityForResult(intent,300);

                    FirebaseLogger.getInstance(mActivity).logStringPair("入侵者偷拍管理界面","点击","详细浏览");

                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intruder_selfie);
        ButterKnife.bind(this);
        mIvBack.setOnClickListener(this);
        mTvTitle.setText(R.string.intruder_selfie);
        // Sets the empty or list layout from storage before the asynchronous load returns, and
        // attaches the settings-button listener.
        refreshEmptyState();
        loadIntruders();

        FirebaseLogger.getInstance(this).logStringParam("入侵者偷拍管理界面", "显示");

//入侵者的红点是否应该清除掉
        AppLockSettings.setBadgeIntruder(this,false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the detail screen triggers a reload; RESULT_OK is then also set
        // for this activity's own caller.
        if(requestCode==300 && resultCode== RESULT_OK){
            //刷新列表
            loadIntruders();


            setResult(RESULT_OK);
        }
    }

    private void refreshEmptyState() {
        // Reads storage directly, independent of what intruders currently holds.
        noIntruders = IntruderDao.isIntruderListEmpty();
        mIvSetting.setOnClickListener(this);
        if (noIntruders) {
            mLlNoIntruder.setVisibility(View.VISIBLE);
            mLv.setVisibility(View.GONE);
            // The icon matches the action onClick takes for the current value of noIntruders.
            mIvSetting.setImageResource(R.drawable.ic_setting_selector);

            FirebaseLogger.getInstance(mActivity).logStringParam("入侵者偷拍管理界面","没有数据");
        } else {
            mLlNoIntruder.setVisibility(View.GONE);
            mLv.setVisibility(View.VISIBLE);
            mIvSetting.setImageResource(R.drawable.ic_broom_selector);

            FirebaseLogger.getInstance(mActivity).logStringParam("入侵者偷拍管理界面","有数据");
        }
    }

    private void loadIntruders() {
        // If a load is still in progress the call does nothing, so a request made mid-load is not
        // queued. Otherwise the previous task is cancelled, which is a no-op once it has finished,
        // and a new one is created because an AsyncTask instance can execute only once.
        if (!loading) {
            if (null != loadTask) {
                loadTask.cancel(true);
            }
            loadTask = new LoadIntruderTask(this,mHandler);
            loadTask.executeOnExecutor(executor);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A cancelled task gets onCancelled instead of onPostExecute, so it sends no message to
        // this finished activity. shutdown then refuses new work but lets already running work
        // complete.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (deleteTask != null) {
            deleteTask.cancel(true);
        }
        executor.shutdown();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_setting:
                // An empty list leads to settings; otherwise the button asks to delete all photos.
                if (noIntruders) {
                    startActivity(new Intent(this, SettingIntruderSelfieActivity.class));

                    FirebaseLogger.getInstance(mActivity).logStringPair("入侵者偷拍管理界面","点击","入侵者设置");
                } else {
                    showDeleteDialog();

                    FirebaseLogger.getInstance(mActivity).logStringPair("入侵者偷拍管理界面","点击","删除所有入侵者照片");
                }
                break;
        }
    }

    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Back presses and outside touches do not dismiss the dialog, so one of the two buttons
        // must be chosen.
        builder.setCancelable(false)
                .setTitle(R.string.delete)
                .setMessage(R.string.delete_intruder_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The screen switches to the empty state at once, before the files are
                        // actually removed in the background.
                        mLlNoIntruder.setVisibility(View.VISIBLE);
                        mLv.setVisibility(View.GONE);
                        mIvSetting.setImageResource(R.drawable.ic_setting_selector);
                        // The list is emptied, so the next tap on the button opens settings.
                        noIntruders = true;
                        if(deleteTask!=null){
                            deleteTask.cancel(true);
                        }
                        // The task receives intruders itself, so a successful delete empties the
                        // adapter's list. The application context is used because it outlives this
                        // activity.
                        deleteTask = new DeleteIntruderTask(getApplicationContext(), intruders, mHandler);
                        deleteTask.executeOnExecutor(executor);

                        // Reports a change to this activity's caller even though deletion may
                        // still be running.
                        setResult(RESULT_OK);

                        FirebaseLogger.getInstance(mActivity).logStringPair("入侵者偷拍管理界面","点击","删除所有入侵者照片_确认");

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        FirebaseLogger.getInstance(mActivity).logStringPair("入侵者偷拍管理界面","点击","删除所有入侵者照片---取消");

                    }
                });

        confirmDialog = builder.create();
        confirmDialog.show();

        // getButton and the message view are only available after show(), so the colours are
        // applied here.
        confirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.gray_normal));
        confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        TextView textView = (TextView) confirmDialog.findViewById(android.R.id.message);
        textView.setTextColor(getResources().getColor(R.color.gray_deep));
    }

    /**
     * As an inner class it reads and writes the activity's loading flag. It fills its own entities
     * list, and onPostExecute sends that same list, which doInBackground returns, to the handler
     * as code 100.
     */
    class LoadIntruderTask extends AsyncTask<Void, Void, List<IntruderEntity>> {
        private Context mContext;
        private Handler mHandler;
        private List<IntruderEntity> entities = new ArrayList<>();

        public LoadIntruderTask(Context context, Handler handler) {
            this.mContext = context;
            this.mHandler = handler;
        }

        //1.异步取图片数据进来
        //2.按照时间分类
        @Override
        protected List<IntruderEntity> doInBackground(Void... params) {
            // With a null context or handler the task returns its empty list, which the activity
            // treats as having no intruders.
            if (null != mContext && null != mHandler) {
                Map<String, Void> seenDates = new HashMap<>();
                // loading is set here on the worker thread, not when the task is started.
                loading = true;
                // Each date gets one header (type 0), placed before the first photo (type 1)
                // carrying that date. Example: photos p1 and p2 on date A and p3 on date B give A,
                // p1, p2, B, p3, five items. seenDates only records dates already seen, so a date
                // that shows up again after another date gets no second header.
                List<IntruderEntity> entityList = IntruderDao.loadIntruderList();
                if (!Check.isEmpty(entityList)) {
                    for (IntruderEntity entity : entityList) {
                        // Type 1 is the value the item click listener checks before opening a
                        // photo.
                        entity.setType(1);
                        String key = SystemCapabilities.formatDate(entity.getDateTaken());
                        if (seenDates.containsKey(key)) {
                            entities.add(entity);
                        } else {
                            seenDates.put(key, null);
                            IntruderEntity dateHeader = new IntruderEntity();
                            dateHeader.setTitle(key);
                            dateHeader.setType(0);
                            entities.add(dateHeader);
                            entities.add(entity);
                        }
                    }
                }
            }
            return entities;
        }

        @Override
        protected void onPostExecute(List<IntruderEntity> entities) {
            super.onPostExecute(entities);
            loading = false;
            if (null != mHandler) {
                Message message = mHandler.obtainMessage();
                message.obj = this.entities;
                message.what = 100;
                mHandler.sendMessage(message);
            }
        }
    }

    /**
     * Deletes all intruder photos on the shared executor. On completion it sends its list to the
     * handler as code 200.
     */
    class DeleteIntruderTask extends AsyncTask<Void, Void, Void> {
        private Context mContext;
        private Handler mHandler;
        private List<IntruderEntity> entities;

        public DeleteIntruderTask(Context context, List<IntruderEntity> entities, Handler handler) {
            this.mContext = context;
            this.entities = entities;
            this.mHandler = handler;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Nothing is deleted when entities is empty. The "intruder" folder under the app's
            // files directory is removed first; if that throws IOException, the database records
            // and the list stay as they were.
            if (null != mContext && !Check.isEmpty(entities) && null != mHandler) {
                File root = new File(mContext.getFilesDir(), "intruder");
                try {
                    FileUtils.deleteDirectory(root);
                    IntruderDao.clearIntruders();
                    entities.clear();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onDeleteComplete(aVoid);
        }

        /**
         * Sends code 200 together with the list, which is empty after a successful delete.
         */
        protected void onDeleteComplete(Void aVoid) {
            super.onPostExecute(aVoid);
            if (null != mHandler) {
                Message message = mHandler.obtainMessage();
                message.obj = this.entities;
                message.what = 200;
                mHandler.sendMessage(message);
            }
        }
    }
}
