/*
 * Status code constants: success is 0, and the rest name specific outcomes such as duplicate
 * feedback, evaluation failure, removal from a live class and failed coupon redemption.
 */
package unnamed;

public class StatusCodes {

    /**
     * transient has no effect on static fields, which are never serialized as part of an instance.
     */
    public static final transient int SUCCESS_STATUS = 0; // 成功

    public static final transient int PERSISTENCE_FAILED_OR_NONEED = 1;// 持久化失败或不需要

    public static final transient int PARAMS_ERROR_STATUS = 2;// 参数错误

    public static final transient int SYSTEM_ERROR_STATUS = 3;// 系统错误

    public static final transient int NOT_EXIST = 4; // 不存在

    public static final transient int FEEDBACK_DUPLICATION_STATUS = 29;

    /**
     * 题目评价失败的错误码
     */
    public static final transient int EVALUATION_FAILED_STATUS = 3001;//评价异常的错误码

    public static final transient int LIVE_CLASS_KICK_STATUS = 3009;//直播课中用户被踢

    public static final transient int LIVE_COUPON_FAILED_STATUS = 3007; //直播课兑换优惠券码失败

}
