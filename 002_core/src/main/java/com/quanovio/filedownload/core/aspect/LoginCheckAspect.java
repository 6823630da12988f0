/*
 * Runs around controller methods, writing a user id and an auth identity into the call's arguments
 * by reflection before the method proceeds. An argument that declares the field named by
 * Consts.LOGINED_USER_ID gets userId only when that field is null. An argument that declares the
 * field named by Consts.AUTH_IDENTITY_ENUM gets authIdentityEnum, replacing any value. The
 * pointcut matches methods of types in direct subpackages of console.controller, such as
 * controller.x.SomeController.list(..).
 */
package com.quanovio.filedownload.core.aspect;

import com.quanovio.filedownload.core.common.Consts;
import com.quanovio.filedownload.core.enums.AuthIdentityEnum;

import java.lang.reflect.Field;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
@Component
public class LoginCheckAspect {
    private static final Logger log = LogManager.getLogger(LoginCheckAspect.class);

    /**
     * 切面定义
     */
    @Pointcut("execution( * com.quanovio.filedownload.console.controller.*.*.*(..))")
    public void checkLogin() {
    }


    /**
     * 切面定义
     */
    @Around("checkLogin()")
    public Object handle(ProceedingJoinPoint pjp) throws Throwable {
        Object[] sourceArgs = pjp.getArgs();
        // With no request bound to the current thread, attributes is null and this throws, so
        // matched methods must run inside a web request.
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        HttpServletRequest request = attributes.getRequest();
        request.getSession();

        //获取userId,并赋值
        String userId = "1";

        AuthIdentityEnum authIdentityEnum = AuthIdentityEnum.SUPER_MANAGER;
        //根据反射反向赋值权限标识
        Object[] args = pjp.getArgs();
        for (Object argItem : args) {
            try {
                // Only fields declared on the argument's own class are found. A null argument, a
                // missing field or a type mismatch throws, and the empty catch skips that
                // argument.
                Field field = argItem.getClass().getDeclaredField(Consts.LOGINED_USER_ID);
                field.setAccessible(true);
                Object fieldValue = field.get(argItem);
                if (fieldValue == null) {
                    field.set(argItem, userId);
                }
            } catch (Exception ignored) {
            }
        }

        for (Object argItem : args) {
            try {
                Field fieldRole = argItem.getClass().getDeclaredField(Consts.AUTH_IDENTITY_ENUM);
                fieldRole.setAccessible(true);
                fieldRole.set(argItem, authIdentityEnum);
            } catch (Exception ignored) {
            }
        }
        return pjp.proceed(sourceArgs);
    }
}
