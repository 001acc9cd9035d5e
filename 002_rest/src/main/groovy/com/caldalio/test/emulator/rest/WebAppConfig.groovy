/*
 * Adjusts Spring MVC for the emulator. Request paths match regardless of case, the root path
 * forwards to the index page handler, and every request passes through the security-header
 * interceptor.
 */
package com.caldalio.test.emulator.rest

import com.caldalio.test.emulator.rest.web.AddSecurityHeadersInterceptor

import org.springframework.context.annotation.Configuration
import org.springframework.util.AntPathMatcher
import org.springframework.web.servlet.config.annotation.InterceptorRegistry
import org.springframework.web.servlet.config.annotation.PathMatchConfigurer
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer

@Configuration
class WebAppConfig  implements WebMvcConfigurer{

    @Override
    void configurePathMatch(PathMatchConfigurer configurer) {
        AntPathMatcher matcher = new AntPathMatcher()
        // This lets paths such as /INDEX.HTML reach the handlers mapped in lowercase.
        matcher.setCaseSensitive(false)
        configurer.setPathMatcher(matcher)
    }

    @Override
    void  addViewControllers(ViewControllerRegistry registry) {
        // A server-side forward keeps the browser at / while DefaultController renders the index
        // page.
        registry.addViewController("/").setViewName("forward:/index.html")
    }

    @Override
    void addInterceptors(InterceptorRegistry registry){
        registry.addInterceptor(new AddSecurityHeadersInterceptor())
    }
}
