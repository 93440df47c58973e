/*
 * Declares only downloadArchive; ServiceImp implements it and adds every other call as public
 * methods outside the interface.
 */
package com.calterio.voiceguide.mini.service.api;

import com.calterio.voiceguide.mini.data.request.Archive;
import com.calterio.voiceguide.mini.data.response.ArchiveInfo;
import com.calterio.voiceguide.mini.data.response.ResponseDataException;

public interface ServiceIF {

	ArchiveInfo downloadArchive(Archive archive) throws ServiceException, ResponseDataException;
}
