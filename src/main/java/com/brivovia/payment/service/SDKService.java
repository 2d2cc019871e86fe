/*
 * Runs a bound Android service that keeps payment orders moving between the app's listener, a
 * remote order service and local storage, all on timers. onCreate loads the persisted order queues
 * held in SdkGlobals and starts four self-rearming handlers. historyHandler starts a per-order
 * query schedule for each new orderRequestQueue or fortumoQueryQueue entry and notifies
 * googleNotifyQueue entries. pollHandler re-queries payRequestQueue, syncHandler pushes
 * paymentQueue results, and googleHandler pushes googleSyncQueue. Query results reach the listener
 * through notifyCpOfQueriedOrder, whose callback removes the order from its queue and persists it.
 * The destroyed flag, cleared in onCreate and set in onDestroy, makes every timer stop rearming on
 * its next message.
 */
package com.brivovia.payment.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.brivovia.payment.callback.Callback;
import com.brivovia.payment.device.DeviceInfo;
import com.brivovia.payment.device.NetworkUtil;
import com.brivovia.payment.device.PaymentUtils;
import com.brivovia.payment.device.ThreadPool;
import com.brivovia.payment.resource.LanguageLoader;
import com.brivovia.payment.sdk.Response;
import com.brivovia.payment.sdk.SDKCallbackListener;
import com.brivovia.payment.sdk.SDKCore;
import com.brivovia.payment.sdk.SDKError;
import com.brivovia.payment.sdk.api.GoogleOrderSync;
import com.brivovia.payment.sdk.api.OrderQuery;
import com.brivovia.payment.sdk.api.OrderSync;
import com.brivovia.payment.sdk.codes.QueryResponse;
import com.brivovia.payment.sdk.codes.ResultCode;
import com.brivovia.payment.sdk.globals.SdkGlobals;
import com.brivovia.payment.sdk.log.LogFileManager;
import com.brivovia.payment.sdk.log.Logger;
import com.brivovia.payment.sdk.order.GoogleSyncOrderOperator;
import com.brivovia.payment.sdk.order.HistoryOrderOperator;
import com.brivovia.payment.sdk.order.SyncOrderOperator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKService extends Service {

	/**
	 * The three status constants are compared case-insensitively with the order status a query
	 * returns. Any other status counts as unfinished, and the order is queried again later.
	 */
	private static final String TAG = "SDKService";
	private static final String STATUS_SUCCESS = "00";
	private static final String STATUS_FAILED = "01";
	private static final String STATUS_CANCELED = "99";
	/**
	 * onBind returns this one binder, so clients in the same process reach this instance through
	 * LocalBinder.getService.
	 */
	private final IBinder binder = new LocalBinder();

	private static int HISTORY_SYNC_DELAY_MS = 1000;
	/**
	 * 30 * 60 * 1000 = 1,800,000 ms between pollHandler passes; SYNC_DELAY_MS below works out the
	 * same way to 120,000 ms.
	 */
	private static int QUERY_30M_DELAY_MS = 30 * 60 * 1000;
	private static int SYNC_DELAY_MS = 2 * 60 * 1000;
	private static int GOOGLE_SYNC_DELAY_MS = 10000;

	/**
	 * Delay in seconds before each query of one order; the message's what field is the index into
	 * this table. Trace: what 0 after 1 s, 1 after 10 s, on to 7 after 530 s, so up to eight
	 * queries at 1, 11, 41, 101, 211, 401, 721 and 1251 s before the order is handed to
	 * payRequestQueue.
	 */
	private int[] QUERY_DELAYS_SEC = new int[] { 1, 10, 30, 60, 110, 190, 320, 530 };
	/**
	 * Same scheme for scheduleFortumoQuery, starting at 10 s: up to seven queries, at 10, 40, 100,
	 * 210, 400, 720 and 1250 s.
	 */
	private int[] FORTUMO_QUERY_DELAYS_SEC = new int[] { 10, 30, 60, 110, 190, 320, 530 };

	/* 服务已销毁标志 */
	private boolean destroyed = false;

	/**
	 * Created lazily by setDestroyFlag or recordFirstUse on the private "serviceMemory" file.
	 */
	SharedPreferences prefs;

	/**
	 * 维护历史订单向CP查询的handler的引用，用来在Service销毁时移除所有的Message
	 */
	private Vector<Handler> queryHandlers = new Vector<Handler>();

	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * the service. Every tick ends by rearming itself 1 s later.
	 */
	Handler historyHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (destroyed) {
				removeMessages(msg.what);
				return;
			}

			// Each queue entry is a map with one key, the order id. isQuery is set to true before
			// the schedule starts, so later ticks skip that order.
			if (SdkGlobals.orderRequestQueue.size() > 0) {
				try {
					for (final HashMap<String, JSONObject> entry : SdkGlobals.orderRequestQueue) {
						String key = entry.keySet().iterator().next();
						// getBoolean throws if isQuery is missing. The empty catch then ends this
						// queue's loop for the tick, but the next two queues are still handled.
						if (!entry.get(key).getBoolean("isQuery")) {
							Logger.logDebug(TAG, "start query order:" + key);
							JSONObject obj = entry.get(key);
							obj.put("isQuery", true);
							entry.put(key, obj);
							scheduleOrderQuery(entry);
						}
					}
				} catch (Exception e) {
				}
			}

			if (SdkGlobals.fortumoQueryQueue.size() > 0) {
				try {
					for (final HashMap<String, JSONObject> entry : SdkGlobals.fortumoQueryQueue) {
						String key = entry.keySet().iterator().next();
						if (!entry.get(key).getBoolean("isQuery")) {
							Logger.logDebug(TAG, "start query order:" + key);
							JSONObject obj = entry.get(key); // 将isQuery置为true（即已经请求了CP服务器，避免重复请求）
							obj.put("isQuery", true);
							entry.put(key, obj);
							scheduleFortumoQuery(entry);
						}
					}
				} catch (Exception e) {
				}
			}

			// Each entry here is notified on every tick. It leaves the queue only when the
			// callback below runs, so an order the listener does not settle is offered again one
			// second later.
			if (SdkGlobals.googleNotifyQueue.size() > 0) {
				try {
					for (final HashMap<String, JSONObject> entry : SdkGlobals.googleNotifyQueue) {
						String key = entry.keySet().iterator().next();
						Logger.logDebug(TAG, "start notify googleOrder:" + key);
						JSONObject obj = entry.get(key);// 将notifiFlag置为true（即已经通知了CP，避免重复通知）
						obj.put("notifiFlag", true);
						entry.put(key, obj);
						notifyCpOfGoogleOrder(obj, new com.brivovia.payment.callback.Callback() {

							@Override
							public void dispatch(Object... args) {
								// notifyCpOfGoogleOrder calls this only once the order is settled.
								// It drops the entry and writes the notify queue back to storage.
								SdkGlobals.googleNotifyQueue.remove(entry);
								GoogleSyncOrderOperator.persistOrders(SDKService.this, GoogleSyncOrderOperator.WRITE_ACTION, GoogleSyncOrderOperator.NOTIFY_TYPE);
							}
						});
					}
				} catch (Exception e) {
				}
			}

			// Rearms after every tick, whatever the three sections above did.
			sendEmptyMessageDelayed(0, HISTORY_SYNC_DELAY_MS);
		}
	};

	/**
	 * 定时将Google订单同步到服务器
	 */
	Handler googleHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Logger.logDebug(TAG, "sync googleOrder to server handeler" + msg.what);
			if (destroyed) {
				removeMessages(msg.what);
				return;
			}

			// The sync runs on a pool thread so the network calls stay off the looper. The next
			// tick is sent only after syncGoogleOrders returns, so runs never overlap and the 10 s
			// is measured from the end of each run.
			ThreadPool.execute(new Runnable() {

				@Override
				public void run() {
					syncGoogleOrders();
					googleHandler.sendEmptyMessageDelayed(0, GOOGLE_SYNC_DELAY_MS);
				}
			});

		}

	};

	/**
	 * syncHandler：定时将待同步订单的状态同步到服务器
	 */
	Handler syncHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Logger.logDebug(TAG, "sync order to service handeler" + msg.what);
			if (destroyed) {
				removeMessages(msg.what);
				return;
			}

			ThreadPool.execute(new Runnable() {

				@Override
				public void run() {
					try {
						// Without a network the pass is skipped, and it is tried again two minutes
						// later.
						if (!NetworkUtil.isNetworkAvailable(SDKService.this)) {
							syncHandler.sendEmptyMessageDelayed(0, SYNC_DELAY_MS);
							return;
						}
						// count is fixed at the start, and index advances only when a sync fails,
						// because a removal shifts the next entry into the same slot. Example: [A,
						// B, C], A synced and removed so B is at 0, B fails so index becomes 1,
						// then C is tried at 1.
						if (SdkGlobals.paymentQueue.size() > 0) {
							int count = SdkGlobals.paymentQueue.size();
							int index = 0;
							for (int i = 0; i < count; i++) {
								HashMap<String, JSONObject> entry = SdkGlobals.paymentQueue.get(index);
								String key = entry.keySet().iterator().next();
								JSONObject obj = entry.get(key);
								Logger.logDebug(TAG, "order in 10 minutes:" + key);
								// CPResponse holds the ResultCode name, and valueOf rebuilds the
								// enum that OrderSync reports to the server.
								if (OrderSync.syncOrderStatus(key, ResultCode.valueOf(obj.getString("CPResponse")))) {
									SdkGlobals.paymentQueue.remove(index);
									SyncOrderOperator.saveOrders(SDKService.this, SyncOrderOperator.WRITE_ACTION);
								} else {
									index++;
								}
							}
						} else {
							Logger.logDebug(TAG, "no orders need to sync to remote service");
						}

					} catch (Exception e) {
						Logger.logError(TAG, "syncServiceOrderHandler comeout of exception：" + (e.getMessage() == null ? "" : e.getMessage()));
					}

					// Rearmed after every pass, including one cut short by an exception.
					syncHandler.sendEmptyMessageDelayed(0, SYNC_DELAY_MS);
				}
			});

		}
	};

	/**
	 * Kept as a field so the anonymous callback in pollHandler can read the loop's current
	 * position when it removes the settled entry.
	 */
	private int queryIndex = 0;

	/**
	 * pollHandler：每30分钟轮询一次队列中的订单
	 */
	Handler pollHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				if (destroyed) {
					removeMessages(msg.what);
					return;
				}

				ThreadPool.execute(new Runnable() {

					@Override
					public void run() {
						Logger.logDebug(TAG, "service handeler" + msg.what);
						try {
							// Uses the same slot-shifting walk as syncHandler. queryIndex advances
							// only when the order was not settled. When the order is settled, the
							// callback has already removed the entry at queryIndex.
							if (SdkGlobals.payRequestQueue.size() > 0) {
								int count = SdkGlobals.payRequestQueue.size();
								queryIndex = 0;
								for (int i = 0; i < count; i++) {
									final HashMap<String, JSONObject> entry = SdkGlobals.payRequestQueue.get(queryIndex);
									final String key = entry.keySet().iterator().next();
									Logger.logDebug(TAG, "order in 30 minutes:" + key);

									final JSONObject obj = entry.get(key);
									Object respObj = OrderQuery.queryOrder(key);
									boolean hasNotifiedCp = false;
									if (respObj instanceof QueryResponse) {
										QueryResponse respData = (QueryResponse) respObj;
										// An order counts as final only when the query status is
										// "ok" and the order status is one of the three constants.
										// Otherwise it is logged and stays queued until the next
										// poll.
										if (respData == null || !"ok".equalsIgnoreCase(respData.getStatus())
												|| !(STATUS_FAILED.equalsIgnoreCase(respData.getOrderInfo().getOrderStatus())
														|| STATUS_CANCELED.equalsIgnoreCase(respData.getOrderInfo().getOrderStatus()) || STATUS_SUCCESS
															.equalsIgnoreCase(respData.getOrderInfo().getOrderStatus()))) {
											Logger.logActionDetail(TAG, "Order Query", "oid=" + key + "&qt=x&rs=Succ&desc=Order Status Error[Order Status:"
													+ ((respData.getOrderInfo() != null) ? respData.getOrderInfo().getOrderStatus() : "Unknown") + "]");
										} else {
											try {
												// ext_info from the stored order is copied into
												// reserved, so notifyCpOfQueriedOrder sends it as
												// EXT_INFO. A missing key only prints a stack trace.
												respData.getOrderInfo().setReserved(obj.getString("ext_info"));
											} catch (JSONException e) {
												e.printStackTrace();
											}
											try {
												Logger.logActionDetail(TAG, "Order Query", "oid=" + key + "&qt=(x)&rs=Succ&desc=From 30m History");
											} catch (Exception e) {
												e.printStackTrace();
											}
											hasNotifiedCp = notifyCpOfQueriedOrder(respData, new com.brivovia.payment.callback.Callback() {

												@Override
												public void dispatch(Object... args) {
													SdkGlobals.payRequestQueue.remove(queryIndex);
													HistoryOrderOperator.saveOrders(SDKService.this, HistoryOrderOperator.WRITE_ACTION);
												}
											});
										}
									} else {
										// A result that is not a QueryResponse is logged with its
										// toString as the failure reason.
										Logger.logActionDetail(TAG, "Order Query", "oid=" + key + "&qt=x&rs=Fail&desc=" + respObj.toString());
									}
									if (!hasNotifiedCp) {
										queryIndex++;
									}
								}
							}
						} catch (Exception e) {
						}
						// The next poll is due 30 minutes after this pass ends, not after it
						// starts.
						pollHandler.sendEmptyMessageDelayed(0, QUERY_30M_DELAY_MS);
					}
				});
			}
		}
	};

	/**
	 * 储存暂时性的订单
	 */
	private HashMap<String, JSONObject> saveTempOrder(String tradeId, ResultCode result) {
		Logger.logDebug(TAG, "Save NotifiCp Value Start");
		HashMap<String, JSONObject> entry = new HashMap<String, JSONObject>();
		try {
			JSONObject obj = new JSONObject();
			obj.put("orderId", tradeId);
			obj.put("CPResponse", result);
			entry.put(tradeId, obj);
			SdkGlobals.tempSyncQueue.add(entry);
			SyncOrderOperator.saveOrders(SDKService.this, SyncOrderOperator.WRITE_ACTION);
			Logger.logInfo(TAG, "Save SyncRecord OrderId:" + tradeId + " Value Succ");
		} catch (Exception e) {
			entry = null;
			Logger.logError(TAG, "Save SyncRecord OrderId:" + tradeId + " Value Fail");
		}
		return entry;
	}

	/**
	 * 显示通知栏
	 */
	private void showNotification(int status, String productName, String tradeId) {

		// The status and trade id go to the app-wide callback, if one is set, before the
		// notification is built.
		if (SdkGlobals.callback != null) {
			SdkGlobals.callback.dispatch(status, tradeId);
		}

		String tickerTxt = LanguageLoader.getString("notificationTickerTxt");

		// 要通知的标题和内容；
		String contentTitle = LanguageLoader.getString("notificationTitle");
		String contentTxt = productName + " ";

		// 10008 picks the success text, 10009 the failure text, and any other value the error
		// text. notifyCpOfQueriedOrder passes 10008 for both a "00" and a "01" listener answer.
		if (status == 10008) {
			contentTxt += LanguageLoader.getString("notificationSuccessContent");
		} else if (status == 10009) {
			contentTxt += LanguageLoader.getString("notificationFailContent");
		} else {
			contentTxt += LanguageLoader.getString("notificationErrorContent");
		}

		// notification ID 取系统时间的时分秒；
		int notification_id = Integer.valueOf(new SimpleDateFormat("HHmmss").format(new Date()));

		// Uses the old constructor; the title and text are supplied through extras below.
		Notification mNotification = new Notification(android.R.drawable.ic_dialog_info, tickerTxt, System.currentTimeMillis());

		// 给 Notification 设置要通知内容
		mNotification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;

		// The PendingIntent wraps an empty Intent, and FLAG_AUTO_CANCEL clears the notification
		// when it is tapped.
		mNotification.contentIntent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
		mNotification.extras.putCharSequence(Notification.EXTRA_TITLE, contentTitle);
		mNotification.extras.putCharSequence(Notification.EXTRA_TEXT, contentTxt);

		// 获取 NotificationManager 这个服务；
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// 最后一步，启动这个通知；包括 notification 的id 和 他的 实例；
		mNotificationManager.notify(notification_id, mNotification);
	}

	/**
	 * 定时查询订单状态，并把结果通知CP
	 */
	private void scheduleOrderQuery(final HashMap<String, JSONObject> orderMap) {

		final String orderId = orderMap.keySet().iterator().next();
		final JSONObject orderJson = orderMap.get(orderId);

		Handler handler = new Handler() {

			@Override
			public void handleMessage(final Message msgIn) {
				// msgOut only carries the next index, what + 1; it is never sent itself.
				final Message msgOut = new Message();
				msgOut.what = msgIn.what + 1;
				ThreadPool.execute(new Runnable() {

					@Override
					public void run() {
						Object respObj = OrderQuery.queryOrder(orderId);
						final int i = msgOut.what;
						if (respObj instanceof QueryResponse) {
							QueryResponse respData = (QueryResponse) respObj;
							if (respData == null || !"ok".equalsIgnoreCase(respData.getStatus())
									|| !(STATUS_FAILED.equalsIgnoreCase(respData.getOrderInfo().getOrderStatus())
											|| STATUS_CANCELED.equalsIgnoreCase(respData.getOrderInfo().getOrderStatus()) || STATUS_SUCCESS
												.equalsIgnoreCase(respData.getOrderInfo().getOrderStatus()))) {
								// With eight delays, i reaches 8 after the query sent as what 7,
								// and this branch gives the order up.
								if (i >= QUERY_DELAYS_SEC.length) {// order
																	// query
																	// complete
									// remove this order in the memory
									SdkGlobals.payRequestQueue.add(orderMap);
									removeMessages(i);
									SdkGlobals.orderRequestQueue.remove(orderMap);
									queryHandlers.remove(this);
									HistoryOrderOperator.saveOrders(SDKService.this, HistoryOrderOperator.WRITE_ACTION);
								} else {
									// The next attempt is sent with what i after
									// QUERY_DELAYS_SEC[i] seconds, so handling it computes i + 1.
									sendEmptyMessageDelayed(i, QUERY_DELAYS_SEC[i] * 1000);
									try {
										Logger.logActionDetail(TAG, "Order Query", "oid=" + orderId + "&qt=(" + i
												+ ")&rs=Succ&desc=Order Status Error[Order Status:"
												+ ((respData.getOrderInfo() != null) ? respData.getOrderInfo().getOrderStatus() : "Unknown") + "]");
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							} else {
								try {
									respData.getOrderInfo().setReserved(orderJson.getString("ext_info"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
								try {
									Logger.logActionDetail(TAG, "Order Query", "oid=" + orderId + "&qt=(" + i + ")&rs=Succ&desc=");
								} catch (Exception e) {
									e.printStackTrace();
								}
								// The callback removes the order from orderRequestQueue and
								// persists the queue. It runs only when notifyCpOfQueriedOrder
								// settles the order.
								boolean hasNotifiedCp = notifyCpOfQueriedOrder(respData, new com.brivovia.payment.callback.Callback() {

									@Override
									public void dispatch(Object... args) {
										SdkGlobals.orderRequestQueue.remove(orderMap);
										HistoryOrderOperator.saveOrders(SDKService.this, HistoryOrderOperator.WRITE_ACTION);
									}
								});
								// Reached when no listener exists, the listener answered neither
								// "00" nor "01", or it threw. The same retry or give-up rule then
								// applies as for an unfinished status.
								if (!hasNotifiedCp) {
									if (i >= QUERY_DELAYS_SEC.length) {// order
																		// query
																		// complete
										// remove this order in the memory
										SdkGlobals.payRequestQueue.add(orderMap);
										removeMessages(i);
										SdkGlobals.orderRequestQueue.remove(orderMap);
										queryHandlers.remove(this);
										HistoryOrderOperator.saveOrders(SDKService.this, HistoryOrderOperator.WRITE_ACTION);
									} else {
										sendEmptyMessageDelayed(i, QUERY_DELAYS_SEC[i] * 1000);
										try {
											Logger.logActionDetail(TAG, "Order Query", "oid=" + orderId + "&qt=(" + i
													+ ")&rs=Succ&desc=CP Response Fail[Order Query Try Later");
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								} else {
									// The order is settled, so pending attempts are dropped along
									// with the handler reference.
									removeMessages(i);
									queryHandlers.remove(this);
								}
							}
						} else {
							// No next message is sent on this path, so this handler schedules no
							// further attempt. isQuery stays true, so historyHandler does not
							// restart the order.
							Logger.logActionDetail(TAG, "Order Query", "oid=" + orderId + "&qt=(" + i + ")&rs=Fail&desc=" + respObj.toString());
						}
					}
				});
			}
		};
		// The handler is registered before the first send so cancelQueries can reach its pending
		// message.
		queryHandlers.add(handler);
		handler.sendEmptyMessageDelayed(0, QUERY_DELAYS_SEC[0] * 1000);
	}

	/**
	 * 向服务器報告已經支付的訂單
	 */
	private void storeRemoteSyncOrder(final HashMap<String, JSONObject> orderMap, String orderid, ResultCode status) {

		boolean stored = false;
		// This is a network call on the caller's thread; the callers here run on pool threads.
		if (OrderSync.syncOrderStatus(orderid, status)) {
			stored = true;
		} else if (orderMap != null) {
			try {
				stored = SdkGlobals.paymentQueue.add(orderMap);
			} catch (Exception e) {
				Logger.logError(TAG, "add order to remoteOrderSyncStore fail tradeId:" + orderid + " cause by " + e.getMessage());
			}
		} else {
			try {
				HashMap<String, JSONObject> orderEntry = new HashMap<String, JSONObject>();
				JSONObject obj = new JSONObject();
				obj.put("orderId", orderid);
				obj.put("CPResponse", status);
				orderEntry.put(orderid, obj);
				stored = SdkGlobals.paymentQueue.add(orderEntry);
			} catch (Exception e) {
				Logger.logError(TAG, "Save NotifiCp Value Fail");
			}
		}
		if (stored && orderMap != null) {
			try {
				Logger.logDebug(TAG, "OrderId:" + orderid + " Remove From TempStore");
				SdkGlobals.tempSyncQueue.remove(orderMap);
			} catch (Exception e) {
				Logger.logError(TAG, "delete order" + orderid + " in tempRemoteOrderSyncStore fail");
			}
		}
		SyncOrderOperator.saveOrders(SDKService.this, SyncOrderOperator.WRITE_ACTION);
	}

	/**
	 * Stores the new state under isServiceDestroyNormal, and the previous value is read before it
	 * is written. Starting up (false) after a stored false means the last run never reached
	 * onDestroy, which is logged. On first run the default is true. destroyed is updated even if
	 * the preferences throw.
	 */
	private synchronized void setDestroyFlag(final boolean isDestroyed) {
		if (prefs == null) {
			prefs = getSharedPreferences("serviceMemory", Context.MODE_PRIVATE);
		}
		try {
			boolean lastDestroyNormal = prefs.getBoolean("isServiceDestroyNormal", true);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("isServiceDestroyNormal", isDestroyed);
			editor.commit();
			Logger.logDebug(TAG, "destroy flag:" + lastDestroyNormal);
			if (!isDestroyed && !lastDestroyNormal) {
				Logger.logError(TAG, "Service kill by others");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		destroyed = isDestroyed;
	}

	/**
	 * 把查询到的订单通知CP，并判断CP返回信息
	 */
	private boolean notifyCpOfQueriedOrder(QueryResponse respData, Callback callback) {
		if (respData == null) {
			return false;
		}
		Logger.logDebug(TAG, "order query success , begin notify CP");

		if ("ok".equalsIgnoreCase(respData.getStatus())) {
			QueryResponse.QueryOrderInfo orderInfo = respData.getOrderInfo();
			try {
				JSONObject json = new JSONObject();
				json.put("APP_ID", SdkGlobals.appId);
				json.put("PRO_ID", orderInfo.getPrdId());
				json.put("IMEI", SdkGlobals.imei);
				json.put("CP_ORDER_ID", orderInfo.getOrderId());
				json.put("TRADE_ID", orderInfo.getTradeId());
				json.put("CURRENCY_ID", orderInfo.getCurrencyId());
				json.put("PAY_TYPE", orderInfo.getPayType());
				json.put("PAY_MONEY", orderInfo.getOrderAmt());
				json.put("COIN_RATE", orderInfo.getRate());
				json.put("ORDER_STATUS", orderInfo.getOrderStatus());
				json.put("ORDER_FINISH_TIME", orderInfo.getFinishTime());
				json.put("PRO_NAME", orderInfo.getPrdName());
				json.put("PRO_TYPE", orderInfo.getPrdType());
				if (orderInfo.getReserved() != null) {
					json.put("EXT_INFO", orderInfo.getReserved());
				} else {
					json.put("EXT_INFO", "");
				}
				if (orderInfo.getAttachInfo() != null) {
					json.put("ATTACH_INFO", orderInfo.getAttachInfo());
				} else {
					json.put("ATTACH_INFO", "");
				}

				SDKCallbackListener listener = null;
				// The "PAY" listener is preferred, with "INITSDK" as the fallback.
				if (SDKCore.listenerMap.containsKey("PAY")) {
					listener = SDKCore.listenerMap.get("PAY");
				} else if (SDKCore.listenerMap.containsKey("INITSDK")) {
					listener = SDKCore.listenerMap.get("INITSDK");
				}

				if (listener == null) {
					Logger.logActionDetail(TAG, "Notify CP", "oid=" + orderInfo.getTradeId() + "&rs=Fail&desc=Notify Fail For No Available Listeners");
					return false;
				}

				// onSuccessful is called synchronously, and the listener is expected to set the
				// response message: "00" records SUCCESSFUL and "01" records FAILURE.
				if (STATUS_SUCCESS.equalsIgnoreCase(orderInfo.getOrderStatus())) {

					if (SDKCore.listenerMap.size() > 0) {
						Response response = new Response();
						response.setStatus(1);
						response.setType(101);
						response.setData(json.toString());
						response.setTradeId(orderInfo.getTradeId());
						Logger.logInfo(TAG, "Notify CP,oid=" + orderInfo.getTradeId() + "&rs=Start&msg=Notify Start");
						try {
							listener.onSuccessful(1, response);
							if (response.getMessage() != null && response.getMessage().equalsIgnoreCase("00")) {

								Logger.logActionDetail(TAG, "Notify CP", "oid=" + orderInfo.getTradeId() + "&rs=Succ&desc=CP Resp 'Success',Start Sync To Server");

								// The callback runs first, so the order leaves its query queue
								// before the result-sync steps.
								callback.dispatch();

								// The result is stored in tempSyncQueue first, so it stays
								// persisted if both the direct sync and queueing fail.
								// storeRemoteSyncOrder removes it once either succeeds.
								HashMap<String, JSONObject> entry = saveTempOrder(orderInfo.getTradeId(), ResultCode.SUCCESSFUL);

								showNotification(10008, orderInfo.getPrdName(), orderInfo.getTradeId());

								storeRemoteSyncOrder(entry, orderInfo.getTradeId(), ResultCode.SUCCESSFUL);

								return true;

							} else if (response.getMessage() != null && response.getMessage().equalsIgnoreCase("01")) {
								Logger.logActionDetail(TAG, "Notify CP", "oid=" + orderInfo.getTradeId() + "&rs=Succ&desc=CP Resp 'UnSuccess',Start Sync To Server");

								callback.dispatch();

								HashMap<String, JSONObject> entry = saveTempOrder(orderInfo.getTradeId(), ResultCode.FAILURE);

								showNotification(10008, orderInfo.getPrdName(), orderInfo.getTradeId());

								storeRemoteSyncOrder(entry, orderInfo.getTradeId(), ResultCode.FAILURE);

								return true;
							} else {
								// Any other answer falls through to return false, so the caller
								// retries the order.
								if (response.getMessage() != null) {
									Logger.logActionDetail(TAG, "Notify CP", "oid=" + orderInfo.getTradeId() + "&rs=Fail&desc=CP Resp Invalid Value " + response.getMessage());
								} else {
									Logger.logActionDetail(TAG, "Notify CP", "oid=" + orderInfo.getTradeId() + "&rs=Fail&desc=CP Do No Resp");
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else if (STATUS_FAILED.equalsIgnoreCase(orderInfo.getOrderStatus()) || STATUS_CANCELED.equalsIgnoreCase(orderInfo.getOrderStatus())) {

					// The error goes to the listener only when no SDK activity is topmost or
					// running. The order is settled either way, and no result is synced to the
					// server on this path.
					if (!PaymentUtils.isSdkActivityTopmost(SDKService.this) && !PaymentUtils.isSdkActivityRunning(SDKService.this)) {
						listener.onErrorResponse(new SDKError("Pay Unsuccess", 4104));
					}
					callback.dispatch();
					// 提示消息
					showNotification(10009, orderInfo.getPrdName(), orderInfo.getTradeId());
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return false;
	}

	/**
	 * 把Google订单的结果通知CP
	 * 
	 * @param jsobj
	 *            包含 respData 的订单记录
	 */

	private boolean notifyCpOfGoogleOrder(JSONObject jsobj, Callback callback) {
		try {
			JSONObject json = jsobj.getJSONObject("respData");
			json.put("APP_ID", SdkGlobals.appId);
			json.put("IMEI", SdkGlobals.imei);

			SDKCallbackListener listener = null;
			if (SDKCore.listenerMap.containsKey("PAY")) {
				listener = SDKCore.listenerMap.get("PAY");
			} else if (SDKCore.listenerMap.containsKey("INITSDK")) {
				listener = SDKCore.listenerMap.get("INITSDK");
			}

			if (listener == null) {
				Logger.logActionDetail(TAG, "Notify CP", "gw_oid=" + json.getString("TRADE_ID") + "&rs=Fail&desc=Notify Fail For No Available Listeners");
				return false;
			}

			try {
				Logger.logActionDetail(TAG, "Order Query", "gw_oid=" + json.getString("TRADE_ID") + "&rs=Succ&desc=resp:" + json.toString());
			} catch (Exception e) {
				Logger.logError(TAG, "unable to generate query response string");
			}

			if (STATUS_SUCCESS.equalsIgnoreCase(json.getString("ORDER_STATUS"))) {

				if (SDKCore.listenerMap.size() > 0) {
					Response response = new Response();
					response.setStatus(1);
					response.setType(101);
					response.setData(json.toString());
					response.setTradeId(json.getString("TRADE_ID"));
					Logger.logInfo(TAG, "Notify CP,gw_oid=" + json.getString("TRADE_ID") + "&rs=Start&msg=Notify Start");
					try {
						listener.onSuccessful(1, response);
						if (response.getMessage() != null && response.getMessage().equalsIgnoreCase("00")) {

							Logger.logActionDetail(TAG, "Notify CP", "gw_oid=" + json.getString("TRADE_ID") + "&rs=Succ&desc=CP Resp 'Success',Start Sync To Server");

							callback.dispatch();

							showNotification(10008, json.getString("PRO_NAME"), json.getString("TRADE_ID"));
							return true;
						} else if (response.getMessage() != null && response.getMessage().equalsIgnoreCase("01")) {
							Logger.logActionDetail(TAG, "Notify CP", "gw_oid=" + json.getString("TRADE_ID") + "&rs=Succ&desc=CP Resp 'UnSuccess',Start Sync To Server");

							callback.dispatch();

							showNotification(10008, json.getString("PRO_NAME"), json.getString("TRADE_ID"));
							return true;
						} else {
							if (response.getMessage() != null) {
								Logger.logActionDetail(TAG, "Notify CP", "gw_oid=" + json.getString("TRADE_ID") + "&rs=Fail&desc=CP Resp Invalid Value "
										+ response.getMessage());
							} else {
								Logger.logActionDetail(TAG, "Notify CP", "gw_oid=" + json.getString("TRADE_ID") + "&rs=Fail&desc=CP Do No Resp");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (STATUS_FAILED.equalsIgnoreCase(json.getString("ORDER_STATUS")) || STATUS_CANCELED.equalsIgnoreCase(json.getString("ORDER_STATUS"))) {
				if (!PaymentUtils.isSdkActivityTopmost(SDKService.this) && !PaymentUtils.isSdkActivityRunning(SDKService.this)) {
					listener.onErrorResponse(new SDKError("Pay Unsuccess", 4104));
				}
				callback.dispatch();
				// 提示消息
				showNotification(10009, json.getString("PRO_NAME"), json.getString("TRADE_ID"));

				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Works like scheduleOrderQuery, but uses FORTUMO_QUERY_DELAYS_SEC and fortumoQueryQueue. With
	 * seven delays, i reaches 7 after the query sent as what 6, and the order is given up.
	 */
	private void scheduleFortumoQuery(final HashMap<String, JSONObject> orderMap) {

		final String orderId = orderMap.keySet().iterator().next();
		final JSONObject orderJson = orderMap.get(orderId);

		Handler handler = new Handler() {

			@Override
			public void handleMessage(final Message msgIn) {

				final Message msgOut = new Message();
				msgOut.what = msgIn.what + 1;
				ThreadPool.execute(new Runnable() {

					@Override
					public void run() {
						Object respObj = OrderQuery.queryOrder(orderId);
						final int i = msgOut.what;
						if (respObj instanceof QueryResponse) {
							QueryResponse respData = (QueryResponse) respObj;
							if (respData == null || !"ok".equalsIgnoreCase(respData.getStatus())
									|| !(STATUS_FAILED.equalsIgnoreCase(respData.getOrderInfo().getOrderStatus())
											|| STATUS_CANCELED.equalsIgnoreCase(respData.getOrderInfo().getOrderStatus()) || STATUS_SUCCESS
												.equalsIgnoreCase(respData.getOrderInfo().getOrderStatus()))) {
								if (i >= FORTUMO_QUERY_DELAYS_SEC.length) {// order
																			// query
																			// complete
									// remove this order in the memory
									SdkGlobals.payRequestQueue.add(orderMap);
									removeMessages(i);
									SdkGlobals.fortumoQueryQueue.remove(orderMap);
									queryHandlers.remove(this);
									HistoryOrderOperator.saveOrders(SDKService.this, HistoryOrderOperator.WRITE_ACTION);
								} else {
									sendEmptyMessageDelayed(i, FORTUMO_QUERY_DELAYS_SEC[i] * 1000);
									try {
										Logger.logActionDetail(TAG, "Order Query", "oid=" + orderId + "&qt=(" + i
												+ ")&rs=Succ&desc=Order Status Error[Fortumo Order Status:"
												+ ((respData.getOrderInfo() != null) ? respData.getOrderInfo().getOrderStatus() : "Unknown") + "]");
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							} else {
								try {
									respData.getOrderInfo().setReserved(orderJson.getString("ext_info"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
								try {
									Logger.logActionDetail(TAG, "Order Query", "oid=" + orderId + "&qt=(" + i + ")&rs=Succ&desc=Formoto Order");
								} catch (Exception e) {
									e.printStackTrace();
								}
								boolean hasNotifiedCp = notifyCpOfQueriedOrder(respData, new com.brivovia.payment.callback.Callback() {

									@Override
									public void dispatch(Object... args) {
										SdkGlobals.fortumoQueryQueue.remove(orderMap);
										HistoryOrderOperator.saveOrders(SDKService.this, HistoryOrderOperator.WRITE_ACTION);
									}
								});
								if (!hasNotifiedCp) {
									if (i >= FORTUMO_QUERY_DELAYS_SEC.length) {// order
																				// query
																				// complete
										// remove this order in the memory
										SdkGlobals.payRequestQueue.add(orderMap);
										removeMessages(i);
										SdkGlobals.fortumoQueryQueue.remove(orderMap);
										queryHandlers.remove(this);
										HistoryOrderOperator.saveOrders(SDKService.this, HistoryOrderOperator.WRITE_ACTION);
									} else {
										sendEmptyMessageDelayed(i, FORTUMO_QUERY_DELAYS_SEC[i] * 1000);
										try {
											Logger.logActionDetail(TAG, "Order Query", "oid=" + orderId + "&qt=(" + i
													+ ")&rs=Succ&desc=CP Response Fail[Formoto Order Query Try Later]");
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								} else {
									removeMessages(i);
									queryHandlers.remove(this);
								}
							}
						} else {
							Logger.logActionDetail(TAG, "Order Query", "oid=" + orderId + "&qt=(" + i + ")&rs=Fail&desc=" + respObj.toString());
						}
					}
				});
			}
		};
		queryHandlers.add(handler);
		handler.sendEmptyMessageDelayed(0, FORTUMO_QUERY_DELAYS_SEC[0] * 1000);
	}

	/**
	 * 记录Sdk首次使用信息
	 */
	private void recordFirstUse() {
		try {
			if (prefs == null) {
				prefs = getSharedPreferences("serviceMemory", Context.MODE_PRIVATE);
			}
			String firstTime = prefs.getString("firstTimeUsed", "");
			if (firstTime == null || "".equalsIgnoreCase(firstTime)) {
				firstTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
				String firstInstallTime = DeviceInfo.getFirstInstallTime(this);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("firstTimeUsed", firstTime);
				editor.putString("firstInstallTime", firstInstallTime);
				editor.commit();
				Logger.logInfo(TAG, "firstInstallTime:" + firstInstallTime + " --> firstInitTime:" + firstTime);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 取消所有历史订单查询CP服务器的定时器
	 */
	private void cancelQueries() {
		for (Handler handler : queryHandlers) {
			for (int i = 0; i < QUERY_DELAYS_SEC.length; i++) {
				handler.removeMessages(i);
			}
		}
		queryHandlers.clear();
		HistoryOrderOperator.saveOrders(this, HistoryOrderOperator.FLUSH_ACTION);
	}

	/**
	 * 处理待通知服务器的订单记录
	 */
	private void stopNotifySync() {
		SyncOrderOperator.saveOrders(this, SyncOrderOperator.CLEAR_ACTION);
	}

	/**
	 * 处理两个Google订单队列的记录
	 */
	private void stopSyncTimers() {
		GoogleSyncOrderOperator.persistOrders(this, GoogleSyncOrderOperator.CLEAR_ACTION, GoogleSyncOrderOperator.SYNC_TYPE);
		GoogleSyncOrderOperator.persistOrders(this, GoogleSyncOrderOperator.CLEAR_ACTION, GoogleSyncOrderOperator.NOTIFY_TYPE);
	}

	/**
	 * 将Google订单同步到服务器
	 */
	private void syncGoogleOrders() {
		try {
			if (NetworkUtil.isNetworkAvailable(this) && SdkGlobals.googleSyncQueue.size() > 0) {
				int count = SdkGlobals.googleSyncQueue.size();
				int index = 0;
				for (int i = 0; i < count; i++) {
					HashMap<String, JSONObject> entry = SdkGlobals.googleSyncQueue.get(index);
					String key = entry.keySet().iterator().next();
					JSONObject obj = entry.get(key);
					Logger.logDebug(TAG, "order in google:" + key);
					try {
						// Every entry is synced with ResultCode.SUCCESSFUL, whatever its stored
						// data says.
						if (GoogleOrderSync.syncGoogleOrder(key, obj, ResultCode.SUCCESSFUL)) {
							SdkGlobals.googleSyncQueue.remove(index);
							GoogleSyncOrderOperator.persistOrders(this, GoogleSyncOrderOperator.WRITE_ACTION, GoogleSyncOrderOperator.SYNC_TYPE);
						} else {
							index++;
						}
					} catch (Exception e) {
						e.printStackTrace();
						Logger.logError(TAG, "Can't Sync Google Order:" + key + " To Server By " + (e.getMessage() == null ? "" : e.getMessage()));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * service创建
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Logger.logDebug(TAG, "SDK Service Create");
		setDestroyFlag(false);
		HistoryOrderOperator.loadHistoryOrders(SDKService.this);
		SyncOrderOperator.loadSyncOrders(SDKService.this);
		GoogleSyncOrderOperator.loadOrders(SDKService.this);
		pollHandler.sendEmptyMessageDelayed(0, 0);
		syncHandler.sendEmptyMessageDelayed(0, 0);
		googleHandler.sendEmptyMessageDelayed(0, 0);

		Logger.logDebug(TAG, "start history order sycn timer");
		historyHandler.sendEmptyMessageDelayed(0, HISTORY_SYNC_DELAY_MS);
		recordFirstUse();
		Logger.logDebug(TAG, "start order query timer");
	}

	/**
	 * service销毁
	 */
	@Override
	public void onDestroy() {
		// Pending ticks are removed first. A pass already on a pool thread may still rearm, and
		// destroyed, set at the end, makes that next message stop its handler.
		super.onDestroy();
		pollHandler.removeMessages(0);
		historyHandler.removeMessages(0);
		syncHandler.removeMessages(0);
		googleHandler.removeMessages(0);

		stopSyncTimers();

		cancelQueries();

		stopNotifySync();

		// The log flush is posted to asyncHandler, so onDestroy does not wait for it.
		SdkGlobals.asyncHandler.post(new Runnable() {

			@Override
			public void run() {
				try {
					Logger.logDebug(TAG, "===========save remainerLog in cache============");
					LogFileManager.getInstance(SdkGlobals.context).flushPendingLogs();
				} catch (Exception e) {
				}
			}
		});

		Logger.logDebug(TAG, "onDestroy");
		setDestroyFlag(true);
	}

	@Override
	public void onStart(final Intent intent, final int startId) {
		super.onStart(intent, startId);
		Logger.logDebug(TAG, "onStart");
	}

	public class LocalBinder extends Binder {
		/**
		 * Returns the enclosing service instance, so a bound client can call it directly.
		 */
		public SDKService getService() {
			return SDKService.this;
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		pollHandler.removeMessages(0);
		return super.onUnbind(intent);
	}

}
