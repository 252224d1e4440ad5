/*
 * Builds display text for discounts and coupons, including day-relative time ranges, distances,
 * countdowns, counts, states and share messages, and holds navigation and dialog helpers. Styled
 * helpers create a fresh SpannableBuilder per call and choose a SpanType from the Discount state
 * constant, so an unmatched state leaves the builder empty. getDiscountTime is the shared
 * formatter behind the time Spannables and both share texts. The remaining helpers start
 * activities, show dialogs or convert dp and sp to pixels.
 */
package com.draronia.android.apps.ablightning.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spannable;
import android.widget.EditText;

import com.draronia.android.apps.ablightning.Ablightning;
import com.draronia.android.apps.ablightning.R;
import com.draronia.android.apps.ablightning.types.Biz;
import com.draronia.android.apps.ablightning.types.Coupon;
import com.draronia.android.apps.ablightning.types.CouponItem;
import com.draronia.android.apps.ablightning.types.Discount;
import com.draronia.android.apps.ablightning.ui.AccountActivity;
import com.draronia.android.apps.ablightning.ui.MyCouponsActivity;
import com.draronia.android.apps.ablightning.ui.MyFollowedBizActivity;
import com.draronia.android.apps.ablightning.ui.SettingsActivity;
import com.draronia.android.apps.ablightning.util.SpannableBuilder.SpanType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Formatting and navigation helpers.
 */
public class UIUtils {

    private static final boolean DEBUG = false;
    
    private static final String TAG = "UIUtils";

    public static void initEdit(Context context, EditText et) {
        et.setHintTextColor(context.getResources().getColor(
                R.color.text_hint));
    }

    public static String getShareWeiboPrompt(String weibo) {
        return "分享到" + weibo;
    }
    
    /**
     * A state other than now, coming or expire returns an empty Spannable.
     */
    public static Spannable getDiscountTime2(Context cx, Date start, Date end, int state) {
        // Time text and the bracketed state label are joined first, and the whole string then gets
        // a single span chosen by state. For an unknown state sbs holds text but is never
        // appended.
        SpannableBuilder sb = new SpannableBuilder(cx);
        StringBuilder sbs = new StringBuilder();
        sbs.append(getDiscountTime(start, end));
        sbs.append(" [");
        if (state==Discount.STATE_NOW) sbs.append(cx.getResources().getString(R.string.discount_state_now));
        else if (state==Discount.STATE_COMING) sbs.append(cx.getResources().getString(R.string.discount_state_coming));
        else if (state==Discount.STATE_EXPIRE) sbs.append(cx.getResources().getString(R.string.discount_state_expire));
        sbs.append("]");
        if (state==Discount.STATE_NOW) sb.append(sbs.toString(), SpanType.TEXT_TIME_NOW);
        else if (state==Discount.STATE_COMING) sb.append(sbs.toString(), SpanType.TEXT_TIME_COMING);
        else if (state==Discount.STATE_EXPIRE) sb.append(sbs.toString(), SpanType.TEXT_TIME_EXPIRE);
        return sb;
    }
    
    /**
     * Same as getDiscountTime2 but without the bracketed state label.
     */
    public static Spannable getDiscountTime3(Context cx, Date start, Date end, int state) {
        SpannableBuilder sb = new SpannableBuilder(cx);
        StringBuilder sbs = new StringBuilder();
        sbs.append(getDiscountTime(start, end));
        if (state==Discount.STATE_NOW) sb.append(sbs.toString(), SpanType.TEXT_TIME_NOW);
        else if (state==Discount.STATE_COMING) sb.append(sbs.toString(), SpanType.TEXT_TIME_COMING);
        else if (state==Discount.STATE_EXPIRE) sb.append(sbs.toString(), SpanType.TEXT_TIME_EXPIRE);
        return sb;
    }
    
    public static String getDiscountTime(Date start, Date end) {
        // Calendar.getInstance uses the current time in the default zone, and zeroing hour through
        // millisecond gives local midnight today.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long day = 1000L * 60L * 60L * 24L;
        long diff = start.getTime() - c.getTimeInMillis();
        StringBuilder sb = new StringBuilder();
        // Start is labelled by its offset from midnight: [-1,0) days is 昨天, [0,1) is 今天, [1,2) is
        // 明天, [2,3) is 后天, otherwise MM-dd. For example, midnight plus 30 hours gives diff 1.25
        // days, so the label is 明天.
        if (diff>=-day && diff<0) {
            sb.append("昨天");
        } else if (diff>=0 && diff<day) {
            sb.append("今天");
        } else if (diff>=day && diff<2*day) {
            sb.append("明天");
        } else if (diff>=2*day && diff<day*3) {
            sb.append("后天");
        } else {
            sb.append(new SimpleDateFormat("MM-dd ").format(start));
        }

        SimpleDateFormat sdf_start = new SimpleDateFormat("HH:mm");
        SimpleDateFormat sdf_end = new SimpleDateFormat("HH:mm");
        // Only the clock time of end is printed, so an end on a later day still shows just HH:mm
        // after the tilde.
        sb.append(sdf_start.format(start)).append("~").append(sdf_end.format(end));
        return sb.toString();
    }
    
    public static String getDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long l = date.getTime() - c.getTimeInMillis();
        // Returns the month and day of date in the default time zone.
        return "" + new SimpleDateFormat("MM-dd").format(date);
    }

    public static String getDiscountDistance(long dist) {
        // Negative distances give an empty string, values under 1000 give whole metres, and larger
        // ones give kilometres to two decimals in the default locale. So 999 gives 999米 and 1234
        // gives 1.23公里.
        return dist < 0L ? "" : dist < 1000L ? String.valueOf(dist) + "米" : String.format("%.2f公里", (double)dist / 1000.0);
    }

    public static String getDiscountDistance2(Ablightning app, int latE6, int lngE6) {
        // Without a current location the result is empty. getDistance takes longitude before
        // latitude for both points, and its result is formatted by getDiscountDistance.
        if (app.hasLocation())
            return "距离：" + getDiscountDistance(
                CoordUtils.getDistance(
                    app.getLocationLongitudeE6(), app.getLocationLatitudeE6(),
                    lngE6, latE6
                )
            );
        else return "";
    }
    
    // "xx个优惠正在进行中..."
    public static Spannable getBizCurrentDiscountsCount(Context cx, int count) {
        SpannableBuilder sb = new SpannableBuilder(cx);
        // Only the number is emphasized, and the trailing text is appended unstyled.
        sb.append(String.valueOf(count), SpanType.TEXT_EMPHASIZED_FOREGROUND).append("个优惠正在进行中...");
        return sb;
    }
    
    /**
     * %2d pads with a space, not a zero: 3900 s gives " 1" hours and " 5" minutes. Leftover
     * seconds are dropped. The expire state ignores seconds, and other states give an empty result.
     */
    public static Spannable getDiscountCountDown2(Context cx, long seconds, int state) {
        SpannableBuilder sb = new SpannableBuilder(cx);
        // Hours are not capped at a day, so 90000 seconds shows 25 hours.
        String hour = String.format("%2d", seconds/3600);
        String min = String.format("%2d", seconds%3600/60);
        if (state==Discount.STATE_NOW) sb.append(hour, SpanType.TEXT_COUNTDOWN_NOW).append("时", SpanType.TEXT_TIME_NOW)
                .append(min, SpanType.TEXT_COUNTDOWN_NOW).append("分", SpanType.TEXT_TIME_NOW);
        else if (state==Discount.STATE_COMING) sb.append(hour, SpanType.TEXT_COUNTDOWN_COMING).append("时", SpanType.TEXT_TIME_COMING)
                .append(min, SpanType.TEXT_COUNTDOWN_COMING).append("分", SpanType.TEXT_TIME_COMING);
        else if (state==Discount.STATE_EXPIRE) sb.append("已结束", SpanType.TEXT_COUNTDOWN_EXPIRE);
        return sb;
    }
    
    public static String getDistanceCountdown(long seconds) {
        // %2d pads with spaces, so 3900 seconds gives " 1: 5" rather than 01:05.
        return String.format("%2d:%2d", seconds / 3600, seconds % 3600 / 60);
    }
    
    /**
     * 抢购成功
     * @param cx
     * @param coupon
     */
    public static Spannable getDiscountBuyResult(Context cx, Coupon coupon) {
        SpannableBuilder sb = new SpannableBuilder(cx);
        if (coupon != null) {
            // Text is built only when the coupon has a first item that is not null, and only that
            // item's id is shown. A null coupon or an empty item list gives an empty result.
            if (coupon.getCouponItems()!=null && coupon.getCouponItems().size()>0
                    && coupon.getCouponItems().get(0)!=null) {
                // The use-by deadline is the discount's end time, formatted as MM-dd HH:mm.
                sb.append("券号是").append(coupon.getCouponItems().get(0).getId(), SpanType.TEXT_IMPORTANT_FOREGROUND)
                        .append("\n请于").append(new SimpleDateFormat("MM-dd HH:mm").format(coupon.getDiscount().getEndTime()))
                        .append("前使用。");
            }
        }
        return sb;
    }
    
    /**
     * xx份
     */
    public static Spannable getCouponCount(Context cx, int count, int state) {
        SpannableBuilder sb = new SpannableBuilder(cx);
        // Only the now and expire states produce text.
        if (state==Discount.STATE_NOW) sb.append(String.valueOf(count), SpanType.TEXT_TIME_NOW).append("份");
        else if (state==Discount.STATE_EXPIRE) sb.append(String.valueOf(count), SpanType.TEXT_TIME_EXPIRE).append("份");
        return sb;
    }
    
    public static Spannable getCouponStatus(Context cx, int state) {
        SpannableBuilder sb = new SpannableBuilder(cx);
        // Codes 0, 1 and 2 map to unused, used and expired. Used and expired share the expire
        // style, and any other code gives an empty result.
        if (state==0) sb.append("未使用", SpanType.TEXT_TIME_NOW);
        else if (state==1) sb.append("已使用", SpanType.TEXT_TIME_EXPIRE);
        else if (state==2) sb.append("已过期", SpanType.TEXT_TIME_EXPIRE);
        return sb;
    }
    
    public static String getMyCouponsCount(Context cx, int count) {
        return "我的爱帮券：" + String.valueOf(count);
    }

    public static void call(final Context context, String telstr) {
        // Splits on runs of commas and whitespace, so "a, b" yields "a", "b".
        // An empty telstr gives one piece and dials it. A null telstr throws.
        final String[] tels = telstr.split("[,\\s]+");
        // A single entry dials the whole telstr unchanged, so "123, " (trailing pieces dropped by
        // split) dials "123, ". A leading separator leaves an empty first entry, so ", 123" lists
        // two items. A string of only separators such as "," splits to an empty array, and then
        // nothing happens.
        if (tels.length == 1) {
            SystemUtils.dial(context, telstr);
        }else if(tels.length > 1){
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.select_tel);
            // The local class reaches context, which is final for that reason. which is the index
            // of the tapped entry, so it lines up with tels passed to setItems.
            class TempClickHandler implements DialogInterface.OnClickListener{
                final String[] mData;
                public TempClickHandler(String[] data) {
                    mData = data;
                }

                @Override
                public void onClick(DialogInterface dialog,
                        int which) {
                    SystemUtils.dial(context, mData[which]);
                }
                
            }
            builder.setItems(tels, new TempClickHandler(tels));
            builder.create().show();
        }
    }
    
    public static String getBizFansCount(Context cx, int count) {
        // The count fills the format argument of the biz_fans_count_prompt_2 string resource.
        return cx.getResources().getString(R.string.biz_fans_count_prompt_2,count);
    }
    
    /**
     * 返回首页
     * @param context
     */
    public static void goHome(Context context) {
        // Going home is only a broadcast with this custom action. Whatever receiver is registered
        // decides what happens, and without one nothing does.
        context.sendBroadcast(new Intent(
                "com.draronia.android.apps.ablightning.intent.action.HOME"));
    }
    
    public static void goMyCoupons(Context cx) {
        Intent intent = new Intent(cx, MyCouponsActivity.class);
        // REORDER_TO_FRONT moves an existing MyCouponsActivity in the task to the top instead of
        // creating a second instance. The other go methods below use the same flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
        cx.startActivity(intent);
    }
    
    /**
     * 我关注的商户
     * @param cx
     */
    public static void goMyFollowed(Context cx) {
        Intent intent = new Intent(cx, MyFollowedBizActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        cx.startActivity(intent);
    }
    
    /**
     * 我的爱帮号
     * @param cx
     */
    public static void goAccount(Context cx) {
        Intent intent = new Intent(cx, AccountActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        cx.startActivity(intent);
    }
    
    /**
     * 设置
     * @param cx
     */
    public static void goSettings(Context cx) {
        Intent intent = new Intent(cx, SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        cx.startActivity(intent);
    }

    public static int dpi2px(Context context, int dpi) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest for non-negative values: 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5.
        return (int) (dpi * scale + 0.5f);
    }

    public static int sp2px(Context context, int sp) {
        // scaledDensity also includes the user's font-size setting, unlike density.
        float scale = context.getResources().getDisplayMetrics().scaledDensity;

        return (int) (sp * scale + 0.5f);
    }

    public static void confirmExitApplication(Activity activity) {
        // Confirming finishes only the given activity. The neutral button has a null listener, so
        // it just closes the dialog.
        class ExitHandler implements android.content.DialogInterface.OnClickListener {
            private Activity mActivity;
            public ExitHandler(Activity activity) {
                mActivity = activity;
            }
            public void onClick(DialogInterface dialog, int which) {
                mActivity.finish();
            }
        }
        new AlertDialog.Builder(activity).setTitle("退出")
        .setMessage("确定退出程序？").setNeutralButton("取消",null)
        .setPositiveButton("确定",new ExitHandler(activity)).show();
    }
    
    public static String getDefaultShareContent(Biz biz, Discount discount) {
        // Both getters run before the try, so a null biz or discount throws. Failures inside the
        // format, such as a null start time reaching getDiscountTime, are swallowed and return "".
        String bizname = biz.getName();
        String discount_title = discount.getTitle();
        
        String s = "";
        try {
            s = String.format("马上要去%s了。爱帮#优惠时刻#提供的优惠，%s，优惠时间%s。", 
                    bizname, discount_title, getDiscountTime(discount.getStartTime(), discount.getEndTime()));
        } catch (Exception e) {
            
        }
        return s;
    }
    
    public static String getCouponShareContent(Discount discount, CouponItem ci) {
        String s = "";
        
        // Here every lookup is inside the try, so a null discount, biz or coupon item yields an
        // empty string instead of throwing.
        try {
            s = String.format("我在优惠时刻上为你领取了[%s]%s的优惠券，请于%s凭券号上门消费。地址：%s。券号：%s", 
                    discount.getBiz().getName(), discount.getTitle(), getDiscountTime(discount.getStartTime(), discount.getEndTime()),
                    discount.getBiz().getAddress(), ci.getId());
        } catch (Exception e) {
            
        }
        return s;
    }

    public static String getShareContentWordCounter(Context context,int currentShareLong) {
        int maxLong = context.getResources().getInteger(R.integer.share_content_limit);
        // Shows the remaining count, then the limit: with a limit of 140 and 30 used, the result
        // is 110/140. The first number goes negative once the text exceeds the limit.
        return String.format("%d/%d",maxLong-currentShareLong, maxLong);
    }

}
