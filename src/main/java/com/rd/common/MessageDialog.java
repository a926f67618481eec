/*
 * General message dialog that can show a title, a text message, up to two buttons, or a clickable
 * item list in place of the text. Setters store their values in fields and touch views only once
 * those views exist. onCreate inflates the layout and replays every stored value, so the setters
 * may be called before or after show. The created flag tells the button setters whether they can
 * update the buttons directly. A button click runs the matching listener and then cancels the
 * dialog; an item click runs the item listener and then dismisses it.
 */
package com.rd.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.landerix.lib.R;

final class MessageDialog extends Dialog {
  private TextView titleView;
  // 信息内容TextView
  private TextView messageView;
  private View contentView;
  // 列表View
  private android.widget.ListView listView;
  // 窗标题信息内容
  private String title;
  // 窗口内容
  private String message;
  // 列表控价的条目内容
  private CharSequence[] items;
  // 确认事件监听器
  private OnClickListener positiveListener;
  // 取消事件监听器
  private OnClickListener negativeListener;
  // 列表点击监听器
  private OnClickListener itemListener;
  // 确定按钮内容
  private String positiveText;
  // 取消按钮内容
  private String negativeText;
  /**
   * Set at the end of onCreate; until then the button setters only store text and listener.
   */
  private boolean created = false;

  /**
   * 信息提示性Dialog
   *
   * @param context -上下文对象
   */
  public MessageDialog(Context context) {
    super(context, R.style.message_dialog);
    setCanceledOnTouchOutside(true);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    contentView = LayoutInflater.from(getContext()).inflate(R.layout.message_dialog, null);
    setContentView(contentView);

    titleView = (TextView) contentView.findViewById(R.id.dialog_title);
    messageView = (TextView) contentView.findViewById(R.id.dialog_message);
    // 设置取消按钮
    Button negativeButton = (Button) contentView.findViewById(R.id.btn_negative);
    // updateNegativeButton finds the button again through findViewById, which works here because
    // setContentView has already run; null or empty text hides the button.
    updateNegativeButton(negativeText);
    negativeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dispatchButtonClick(DialogInterface.BUTTON_NEGATIVE);
      }
    });
    // 设置确定按钮
    Button positiveButton = (Button) contentView.findViewById(R.id.btn_positive);
    updatePositiveButton(positiveText);
    positiveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dispatchButtonClick(DialogInterface.BUTTON_POSITIVE);
      }
    });

    // Replays any text stored by setMessage or setTitleText before creation; the views are
    // non-null now, so these calls update them.
    setMessage(message);
    setTitleText(title);

    // 设置列表控件内容
    listView = (android.widget.ListView) contentView.findViewById(R.id.dialog_list);
    listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item listener gets the list position, e.g. 0 for the first item, and the dialog is
        // dismissed even when no listener is set.
        if (itemListener != null) {
          itemListener.onClick(MessageDialog.this, position);
        }
        dismiss();
      }
    });
    // Items given before creation are applied here; both items and a listener are required, so
    // items stored with a null listener are not shown.
    if (items != null && itemListener != null) {
      setItems(items, itemListener);
    }

    // 控制窗口位置
    WindowManager.LayoutParams params = getWindow().getAttributes();
    params.gravity = Gravity.CENTER;
    onWindowAttributesChanged(params);
    created = true;
  }

  /**
   * 设置提示信息内容
   *
   * @param message -信息内容
   */
  public void setMessage(String message) {
    this.message = message;
    // Before onCreate, messageView is null and only the field is set; null or empty text hides the
    // view instead of leaving a blank line.
    if (messageView != null) {
      if (!TextUtils.isEmpty(this.message)) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
      } else {
        messageView.setVisibility(View.GONE);
      }
    }
  }

  public void setItems(CharSequence[] items, OnClickListener listener) {
    this.items = items;
    this.itemListener = listener;
    if (listView != null) {
      ArrayAdapter<CharSequence> adapter =
          new ArrayAdapter<CharSequence>(getContext(), R.layout.message_dialog_item,
              R.id.item_text, items);
      listView.setAdapter(adapter);
      listView.setVisibility(View.VISIBLE);
      // Showing the list hides the dialog_content area, so list mode and message mode exclude each
      // other once items are applied.
      contentView.findViewById(R.id.dialog_content).setVisibility(View.GONE);
    }
  }

  /**
   * 设置窗口标题内容
   *
   * @param title -标题内容
   */
  public void setTitleText(String title) {
    this.title = title;
    if (titleView != null) {
      if (!TextUtils.isEmpty(title)) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
      } else {
        titleView.setVisibility(View.GONE);
      }
    }
  }

  /**
   * 设置确定按钮内容以及点击事件
   *
   * @param text -确定按钮内容
   * @param listener -确定按钮监听器
   */
  public void setPositiveButton(String text, OnClickListener listener) {
    this.positiveListener = listener;
    this.positiveText = text;
    // Before creation the text waits in positiveText for onCreate; the listener is stored either
    // way and is read at click time.
    if (created) {
      updatePositiveButton(this.positiveText);
    }
  }

  /**
   * 更新确定按钮内容
   */
  private void updatePositiveButton(String text) {
    Button positiveButton = (Button) findViewById(R.id.btn_positive);
    if (TextUtils.isEmpty(text)) {
      positiveButton.setVisibility(View.GONE);
    } else {
      positiveButton.setText(text);
      positiveButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * 设置取消按钮内容以及点击事件
   *
   * @param text -取消按钮内容
   * @param listener -取消按钮监听器
   */
  public void setNegativeButton(String text, OnClickListener listener) {
    this.negativeListener = listener;
    this.negativeText = text;
    if (created) {
      updateNegativeButton(this.negativeText);
    }
  }

  /**
   * 更新取消按钮内容
   */
  private void updateNegativeButton(String text) {
    Button negativeButton = (Button) findViewById(R.id.btn_negative);
    if (TextUtils.isEmpty(text)) {
      negativeButton.setVisibility(View.GONE);
    } else {
      negativeButton.setText(text);
      negativeButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * 派遣按钮点击事件
   *
   * @param which -用户那个按钮
   */
  protected void dispatchButtonClick(int which) {
    // The listener runs while the dialog is still showing, then cancel() closes it and also fires
    // any cancel listener; any other which value does nothing.
    if (which == DialogInterface.BUTTON_POSITIVE) {
      if (positiveListener != null) {
        positiveListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
      }
      this.cancel();
    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
      if (negativeListener != null) {
        negativeListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
      }
      this.cancel();
    }
  }
}
