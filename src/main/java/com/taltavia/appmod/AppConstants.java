package com.taltavia.appmod;

/**
 * Interface fields are implicitly public static final; implementing classes may use the names
 * unqualified.
 */
public interface AppConstants {

				 // ---------------------------- произвольные коды обработки ошибок от GSS -----------------------------------
		final int PROT_TIMEOUT               = 60;
					 // общие ошибки обработки протокола обмена xml данными между клиентом и сервером
		final int ERR_OK                     = 0;
		/**
		 * Error codes do not follow declaration order: 10, 20 and 50 here, 11 and 30-31 below, 54
		 * and 103-105 after.
		 */
		final int ERR_XML                    = 10;
		final int ERR_INVALID_FORMAT         = 20;
		final int ERR_INVALID_DATA			 = 50;

					 // ошибка внутри приложения
		final int ERR_APP                    = 11;

					 // ошибка прикладного шлюза (например не доступен сервер приложения)
		final int ERR_GATE                   = 30;

					 // ошибка шлюза - временная ошибка
		final int ERR_TMP                    = 30;
		
		/**
		 * ERR_GATE and ERR_TMP above both equal 30, so a code of 30 alone cannot tell them apart.
		 */
		final int ERR_SIGNATURE	             = 54;

					 // ошибка протокола  с сервером приложения
		final int ERR_PROT                   = 31;

		/**
		 * Client and duplicate errors use the 103-105 range.
		 */
		final int ERR_BAD_CLIENT             = 105;

		final int ERR_DUP_DOC                = 103;

		final int ERR_DUP_CLIENT             = 104;



					 //----------------------- строковые идентификаторы элементов протокола -------------------------
					// действие
		final String OPER_ACTION = "oper.action";

					 // идентификатор клиентского документопостроителя
		final String OPER_PERS_MGR = "oper.persmgr";

					 // коллекция компонентов "нашей" бизнес модели
		final String REQ_DOM_OBJS = "req.dom.objs";

					 // сертификат пользователя, подписавшего документ
		final String REQ_CERTS = "req.certs";

					 // коллекция с идентификаторами клиентских документопосторителей
		final String OPER_DOC_FACTORY = "oper.doc.factory";

					 // коллекция вложенных файлов
		final String REQ_FILE_ATTACHES = "req.file.attaches";

					 // версия протокола сервера
		final String OPER_SRV_PROT_VERSION = "oper.srv.prot.version"; 

					 // идентификатор вспомогательного документа (на клиенте)
		final String REQ_CLNT_AUXILARY_DOC_ID = "req.clnt.auxilary.doc.id";

					 // уникальный идентификатор сборного документа
		final String REQ_SRV_AUXILARY_DOC_ID = "req.srv.auxilary.doc.id";

					 // требуется подписать документ
		final String REQ_NEED_SIGN = "req.need.sign";
		
		//данные для подписи

					// коллекция сертификатов, используемых при подписании документа
		final String REQ_SIGNRES_X509 = "req.signers.x509";
			// коллекция <идентификаторов клиентских документопосторителей, сертификатов пользователей>
			// используемых при подписании формы
		final String REQ_SIGNERS_SKS = "req.signers.sks";

					 // версия протокола клиента
		final String OPER_CLNT_PROT_VERSION = "oper.clnt.prot.version";
}
