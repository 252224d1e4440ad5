/*
 * Builds fixed in-memory sample objects: discount lists, a single discount, a user and coupons.
 * Every sample discount starts now, ends two hours later, has the expired state and a business at
 * distance 1000. createCoupons calls createDiscount for each coupon, so each coupon carries a
 * fully filled discount with its business and that business's two related discounts.
 */
package com.draronia.android.apps.ablightning.util;

import com.draronia.android.apps.ablightning.types.Biz;
import com.draronia.android.apps.ablightning.types.Coupon;
import com.draronia.android.apps.ablightning.types.CouponItem;
import com.draronia.android.apps.ablightning.types.Discount;
import com.draronia.android.apps.ablightning.types.Group;
import com.draronia.android.apps.ablightning.types.User;

import java.util.Date;

public class MockUtils {
	/**
	 * Returns 100 discounts equal in every field, including the id "2123", each with its own Biz
	 * object, so anything keyed on id sees duplicates.
	 */
	public static Group<Discount> createDiscountGroup() {
		Group<Discount> discounts = new Group<Discount>();

		for (int i = 0; i < 100; i++) {
			Discount discount = new Discount();
			discount.setId("2123");
			discount.setTitle("5折蛋糕");
			discount.setState(Discount.STATE_EXPIRE);
			discount.setStartTime(new Date());
			// 1000 * 60 * 60 * 2 = 7,200,000 ms, two hours, which fits in int arithmetic.
			discount.setEndTime(new Date(System.currentTimeMillis() + 1000 * 60 * 60 * 2));

			Biz biz = new Biz();
			biz.setId("557494596-431972218");
			biz.setName("示例蛋糕店（示例分店）");
			biz.setDistance(1000);
			discount.setBiz(biz);

			discounts.add(discount);
		}
		
		return discounts;
	}
	
	/**
	 * Only this sample fills subtitle, description, address and phone; its business lists two
	 * smaller discounts whose own Biz objects are given no discount list here.
	 */
	public static Discount createDiscount() {
		Discount discount = new Discount();
		discount.setId("2123");
		discount.setTitle("5折蛋糕");
		discount
				.setSubtitle("仅需88元，原价480元12家口腔医院/门诊联合洗牙套餐，超声波洗牙+抛光+牙齿喷砂+牙齿上药");
		discount
				.setDescription("仅需88元，原价480元12家口腔医院/门诊联合洗牙套餐，超声波洗牙+抛光+牙齿喷砂+牙齿上药+问题牙齿拍片+口腔宣教+口腔检查+一次性器械盘。全市12家口腔医院通用（包括两家二级甲等口腔医院），服务覆盖全北京！有效期长达6个月！明眸皓齿秀出来，让自信笑容点亮春天光彩！");
		discount.setState(Discount.STATE_EXPIRE);
		discount.setStartTime(new Date());
		discount.setEndTime(new Date(System.currentTimeMillis() + 1000 * 60 * 60 * 2));

		Biz biz = new Biz();
		biz.setId("557494596-431972218");
		biz.setName("示例蛋糕店（示例分店）");
		biz.setAddress("示例市示例区示例路1号示例大厦1层");
		biz.setTel("010-00000000");
		biz.setDistance(1000);
		discount.setBiz(biz);

		// The braced blocks only scope the temporaries so the two entries can be built the same
		// way.
		Group<Discount> other_discounts = new Group<Discount>();
		{
			Discount discount1 = new Discount();
			discount1.setId("2123");
			discount1.setTitle("5折蛋糕");
			discount1.setState(Discount.STATE_EXPIRE);
			discount1.setStartTime(new Date());
			discount1.setEndTime(new Date(System.currentTimeMillis() + 1000 * 60 * 60 * 2));

			Biz biz1 = new Biz();
			biz1.setId("557494596-431972218");
			biz1.setName("示例蛋糕店（示例分店）");
			biz1.setDistance(1000);
			discount1.setBiz(biz1);

			other_discounts.add(discount1);
		}
		
		{
			Discount discount2 = new Discount();
			discount2.setId("2123");
			discount2.setTitle("5折蛋糕");
			discount2.setState(Discount.STATE_EXPIRE);
			discount2.setStartTime(new Date());
			discount2.setEndTime(new Date(System.currentTimeMillis() + 1000 * 60 * 60 * 2));

			Biz biz2 = new Biz();
			biz2.setId("557494596-431972218");
			biz2.setName("示例蛋糕店（示例分店）");
			biz2.setDistance(1000);
			discount2.setBiz(biz2);

			other_discounts.add(discount2);
		}

		biz.setDiscounts(other_discounts);

		return discount;
	}

	public static User createUser() {
		User user = new User();
		user.setId("1111");
		user.setName("demo");
		user.setSinaWeiboAccount("demosina");
		user.setTencentWeiboAccount("demotencent");

		// Both coupons are left unpopulated.
		Group<Coupon> coupons = new Group<Coupon>();
		coupons.add(new Coupon());
		coupons.add(new Coupon());

		// The count is taken from the list's size, so the two stay equal at 2.
		user.setCouponCount(coupons.size());
		user.setCoupons(coupons);

		return user;
	}
	
	/**
	 * The first coupon gets two items and the second one, all with id "11111" and a buy time of
	 * roughly now; each createDiscount call builds new objects, so the coupons share no Discount.
	 */
	public static Group<Coupon> createCoupons() {
		Group<Coupon> coupons = new Group<Coupon>();
		Coupon coupon1 = new Coupon();
		CouponItem ci11 = new CouponItem();
		Group<CouponItem> cis = new Group<CouponItem>();
		ci11.setBuyTime(new Date(System.currentTimeMillis()));
		ci11.setId("11111");
		cis.add(ci11);
		CouponItem ci12 = new CouponItem();
		ci12.setBuyTime(new Date(System.currentTimeMillis()));
		ci12.setId("11111");
		cis.add(ci12);
		coupon1.setCouponItems(cis);

		coupon1.setDiscount(createDiscount());

		coupons.add(coupon1);

		Coupon coupon2 = new Coupon();
		cis = new Group<CouponItem>();
		CouponItem ci21 = new CouponItem();
		ci21.setBuyTime(new Date(System.currentTimeMillis()));
		ci21.setId("11111");
		cis.add(ci21);
		coupon2.setCouponItems(cis);
		
		coupon2.setDiscount(createDiscount());
		
		coupons.add(coupon2);
		
		return coupons;
	}
}
