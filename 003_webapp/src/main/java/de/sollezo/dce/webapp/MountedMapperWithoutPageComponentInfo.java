/*
 * Mounts a page at a fixed path while keeping Wicket's page and component information out of the
 * URLs it generates. encodePageComponentInfo writes nothing. mapHandler refuses listener handlers
 * by returning null, so Wicket turns to other mappers for those, while plain page requests still
 * map through MountedMapper.
 */
package de.sollezo.dce.webapp;

import org.apache.wicket.core.request.handler.BookmarkableListenerInterfaceRequestHandler;
import org.apache.wicket.core.request.handler.ListenerInterfaceRequestHandler;
import org.apache.wicket.core.request.mapper.MountedMapper;
import org.apache.wicket.request.IRequestHandler;
import org.apache.wicket.request.Url;
import org.apache.wicket.request.component.IRequestablePage;
import org.apache.wicket.request.mapper.info.PageComponentInfo;
import org.apache.wicket.request.mapper.parameter.PageParametersEncoder;

public class MountedMapperWithoutPageComponentInfo extends MountedMapper {
    @SuppressWarnings("unchecked")
	public MountedMapperWithoutPageComponentInfo(String mountPath, Class<? extends IRequestablePage> pageClass) {
        super(mountPath, pageClass, new PageParametersEncoder());
    }
 
    @Override
    protected void encodePageComponentInfo(Url url, PageComponentInfo info) {
        // Leaving the URL untouched drops the version and component segment that Wicket would
        // otherwise append.
        return;
    }
 
    @Override
    public Url mapHandler(IRequestHandler requestHandler) {
        if (requestHandler instanceof ListenerInterfaceRequestHandler || 
        		requestHandler instanceof BookmarkableListenerInterfaceRequestHandler) {
            // Returning null means this mapper produces no URL for component listener callbacks.
            return null;
        }
 
        return super.mapHandler(requestHandler);
    }

}
